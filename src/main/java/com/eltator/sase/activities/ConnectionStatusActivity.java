/*
 * Shows the live VPN connection: enterprise, optional group and gateway names, and a running
 * timer, plus entries that open the detail and statistics screens. onCreate reads the stored
 * current connection info and fills the header only when it names an enterprise and a group or
 * gateway. It then binds to the strongSwan VpnStateService. Once bound, this activity registers as
 * the service's state listener and closes itself when the tunnel reaches DISCONNECTING or
 * DISABLED; onDestroy unregisters and unbinds.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;

import app.connection.dao.ConnectionDao;
import app.databinding.ConnectionStatusBinding;
import com.verizon.trustedconnection.R;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;

import org.strongswan.android.logic.VpnStateService;

public class ConnectionStatusActivity extends BaseActivity implements org.strongswan.android.logic.VpnStateService.VpnStateListener
{
    private Context context;
    private Activity activity;
    private ConnectionStatusBinding binding;
    private VpnStateService vpnStateService;

    /**
     * Keeps the bound service in vpnStateService, which is null until the bind completes and null
     * again after the service disconnects. The state listener is registered only from here.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            AppLogger.debug("ConnectionStatusActivity", "onServiceConnected");
            vpnStateService = ((VpnStateService.LocalBinder)service).getService();
            vpnStateService.registerListener(ConnectionStatusActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            AppLogger.debug("ConnectionStatusActivity", "onServiceDisconnected");
            vpnStateService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        binding = ConnectionStatusBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        activity = this;
        context = this;

        ConnectionInfo connectionInfo = new ConnectionDao(this).getConnectionInfo("pref_current_connection_info");
        // Header text, logo and timer are set up only when the stored connection names an
        // enterprise and a group or gateway; otherwise those views keep their layout defaults.
        if(!TextUtils.isEmpty(connectionInfo.getEnterpriseName()) && !TextUtils.isEmpty(connectionInfo.getGroupOrGatewayName()) && !TextUtils.isEmpty(String.valueOf(connectionInfo.getStartTime())))
        {
            Enterprise enterprise =  getEnterprise(connectionInfo.getEnterpriseName());
            EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.header.logo);

            binding.timerHeader.connectionDetails.tvEnterpriseName.setText(connectionInfo.getEnterpriseName());
            // A grouped connection shows the group row with the grouped gateway's name. Other
            // connections hide that row with GONE, so it takes no space.
            if(connectionInfo.isGrouped())
            {
                binding.timerHeader.connectionDetails.groupLayout.setVisibility(View.VISIBLE);
                binding.timerHeader.connectionDetails.tvGroupName.setText(connectionInfo.getGroupedGateway().getName());
            }
            else
            {
                binding.timerHeader.connectionDetails.groupLayout.setVisibility(View.GONE);
            }
            binding.timerHeader.connectionDetails.extraInfoLayout.setVisibility(View.GONE);
            binding.timerHeader.connectionDetails.tvGatewayName.setText(connectionInfo.getGateway().getName());

            binding.timerHeader.chronometer.setOnChronometerTickListener (new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    // On every tick, replaces the chronometer's default text with
                    // GeneralUtils.formatElapsedTime of the base, so the display format comes from
                    // that helper rather than from the widget.
                    chronometer.setText(GeneralUtils.formatElapsedTime(chronometer.getBase()));
                }
            });
            // Chronometer counts from a base in the SystemClock.elapsedRealtime timebase. Using
            // the stored start time as that base makes the timer run from when the connection
            // started, not from when the screen opened.
            binding.timerHeader.chronometer.setBase(connectionInfo.getStartTime());
            binding.timerHeader.chronometer.start();
        }

        binding.detailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeneralUtils util = new GeneralUtils(activity.getBaseContext());
                util.startActivity(activity, DetailsConnectionStatusActivity.class, null);
            }
        });

        binding.statisticsLayout.setVisibility(View.VISIBLE);
        binding.statisticsDivider.setVisibility(View.VISIBLE);

        binding.statisticsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeneralUtils util = new GeneralUtils(activity.getBaseContext());
                util.startActivity(activity, StatisticsConnectionStatusActivity.class, null);
            }
        });

        binding.header.settingsButton.setEnabled(true);
        binding.header.settingsButton.setImageDrawable(getDrawable(R.drawable.ic_network_bars));
        // The settings button gets the network-bars icon but stays INVISIBLE, so it keeps its
        // place in the header without being shown.
        binding.header.settingsButton.setVisibility(View.INVISIBLE);

        // Setup back button
        binding.header.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Intent serviceIntent = new Intent(this, org.strongswan.android.logic.VpnStateService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The listener is registered
        // later, in onServiceConnected.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy()
    {
        // vpnStateService is null if the bind never completed or the service disconnected, and
        // unregistering is skipped then. unbindService is still called for the binding made in
        // onCreate.
        if (vpnStateService != null) {
            vpnStateService.unregisterListener(this);
        }
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void stateChanged()
    {
        AppLogger.debug("ConnectionStatusActivity", "StateChanged: " + vpnStateService.getState());
        // Closing the screen once the tunnel is going down or off keeps it from showing a timer
        // for a connection that has ended.
        if(vpnStateService != null && (vpnStateService.getState() == VpnStateService.State.DISCONNECTING || vpnStateService.getState() == VpnStateService.State.DISABLED))
            finish();
    }
}
