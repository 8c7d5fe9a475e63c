/*
 * Shows a gateway's traffic-steering settings and saves the split-tunnel toggle. onCreate resolves
 * the enterprise and gateway named in the intent, wires header, DNS and prefix navigation, sets
 * the toggle from stored data and attaches a SplitTunnelListener, which saves changes off the UI
 * thread by reading this activity's enterpriseDao, gateway, activity and binding fields. It also
 * binds to VpnStateService; once bound, the toggle is locked when the VPN is up on this same
 * enterprise and gateway, just as it is when the enterprise does not allow gateway edits.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.verizon.trustedconnection.R;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;

import app.connection.dao.ConnectionDao;
import app.databinding.TrafficSteeringBinding;

import java.util.HashMap;
import java.util.Map;

import org.strongswan.android.logic.VpnStateService;

public class TrafficSteeringActivity extends BaseActivity implements org.strongswan.android.logic.VpnStateService.VpnStateListener {
    /**
     * These package-visible fields are read directly by SplitTunnelSaveTask and SuccessDialogTask.
     */
    TrafficSteeringBinding binding;
    Gateway gateway;
    String enterpriseName;
    String gatewayName;
    Activity activity;
    private Context context;
    private VpnStateService vpnService;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = TrafficSteeringBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);

        activity = this;
        context = this;

        enterpriseName = getIntent().getStringExtra("enterpriseName");
        gatewayName = getIntent().getStringExtra("gateway_name");

        Enterprise enterprise = enterpriseDao.getEnterprise(enterpriseName);
        EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.header.logo);

        // The toggle setup below dereferences this gateway with no null check, so the name in the
        // intent must match a stored gateway.
        gateway = enterpriseDao.getGatewayByName(enterprise, gatewayName);

        binding.header.settingsButton.setEnabled(true);

        binding.header.settingsButton.setOnClickListener(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View v) {
                                                               Map<String, String> params = new HashMap<>();
                                                               params.put("enterpriseName", enterpriseName);
                                                               GeneralUtils enterpriseUtils = new GeneralUtils(activity.getBaseContext());
                                                               enterpriseUtils.startActivityWithFlags(activity, SettingsActivity.class, params, true);
                                                           }
                                                       }

        );

        binding.header.backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }

                }
        );

        // The DNS and prefix screens receive the gateway and enterprise names and are not affected
        // by the lock on the split-tunnel toggle.
        binding.dnsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> params = new HashMap<>();
                params.put("gateway_name", gatewayName);
                params.put("enterpriseName", enterpriseName);

                GeneralUtils enterpriseUtils = new GeneralUtils(activity.getBaseContext());
                enterpriseUtils.startActivity(activity, DnsTrafficSteeringActivity.class, params);
            }
        });

        binding.prefixesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> params = new HashMap<>();
                params.put("gateway_name", gatewayName);
                params.put("enterpriseName", enterpriseName);

                GeneralUtils enterpriseUtils = new GeneralUtils(activity.getBaseContext());
                enterpriseUtils.startActivity(activity, PrefixesTrafficSteeringActivity.class, params);
            }
        });

        // Unchecked when the gateway has no traffic-steering data. The value is set before the
        // listener is attached, so it does not trigger a save.
        binding.splitTunnelToggle.setChecked(gateway.getTrafficSteering() != null && gateway.getTrafficSteering().isSplitTunnel());

        // When gateway edits are not allowed for this enterprise, the toggle is locked for the
        // life of the screen.
        if (!enterpriseDao.isEditGateway(enterprise)) {
            disableSteeringControls();
        }

        // From here on, each user change submits a save task to the listener's single-thread
        // executor.
        binding.splitTunnelToggle.setOnCheckedChangeListener(new SplitTunnelListener(this, enterprise));

        Intent service = new Intent(this, VpnStateService.class);

        // Binding is asynchronous; the connected-state check runs from onServiceConnected, not
        // here.
        this.bindService(service, serviceConnection, BIND_AUTO_CREATE);

    }

    /**
     * Clears both enabled and clickable on the toggle and greys its label; nothing in this class
     * enables them again.
     */
    private void disableSteeringControls() {
        binding.splitTunnelToggle.setEnabled(false);
        binding.splitTunnelToggle.setClickable(false);
        binding.splitTunnelLabel.setTextColor(context.getResources().getColor(R.color.disabled, getTheme()));
        binding.splitTunnelLabel.setHintTextColor(context.getResources().getColor(R.color.disabled, getTheme()));
    }

    /**
     * The listener is removed before unbinding; unbindService runs unconditionally because
     * onCreate always binds.
     */
    @Override
    public void onDestroy() {
        if (vpnService != null) {
            vpnService.unregisterListener(TrafficSteeringActivity.this);
        }
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Only unregisters; registration happens in onServiceConnected, not when the activity
        // resumes.
        super.onPause();
        if (vpnService != null) {
            vpnService.unregisterListener(TrafficSteeringActivity.this);
        }
    }


    /**
     * Left empty, so VPN state changes after binding do not re-evaluate the lock; it is checked
     * once per service connection.
     */
    @Override
    public void stateChanged() {

    }

    /**
     * A field initializer, so it exists before onCreate passes it to bindService.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLogger.debug("TrafficSteeringActivity", "onServiceConnected");
            vpnService = ((VpnStateService.LocalBinder) service).getService();
            vpnService.registerListener(TrafficSteeringActivity.this);
            applyConnectedState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };

    /**
     * True only when bound, free of error, and CONNECTED or CONNECTING; an unbound service or any
     * error state gives false.
     */
    private boolean isVpnConnected() {
        AppLogger.debug("TrafficSteeringActivity", "VPN: isConnected()");

        if (vpnService == null) {
            AppLogger.debug("TrafficSteeringActivity", "VPN: mService null");
            return false;
        }

        if (vpnService.getErrorState() != VpnStateService.ErrorState.NO_ERROR) {
            return false;
        }

        // A CONNECTING state counts as connected as well

        if (vpnService.getState() == VpnStateService.State.CONNECTED || vpnService.getState() == VpnStateService.State.CONNECTING) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Locks the controls only when the VPN counts as up and the stored current connection names
     * this enterprise and this gateway, compared case-insensitively; for example, stored ent1/gw-a
     * matches an intent of ENT1/GW-A. Otherwise the controls stay as onCreate set them.
     */
    private void applyConnectedState() {
        if (!isVpnConnected() || vpnService == null){
            return;
        }

        ConnectionDao connectionStore = new ConnectionDao(context);
        ConnectionInfo currentConnection = connectionStore.getConnectionInfo("pref_current_connection_info");
        if (currentConnection.getEnterpriseName().equalsIgnoreCase(this.enterpriseName)
                && currentConnection.getGateway() != null
                && currentConnection.getGateway().getName() != null
                && currentConnection.getGateway().getName().equalsIgnoreCase(this.gatewayName)) {
            disableSteeringControls();
        }
    }
}
