/*
 * Shows an enterprise's tunnel-monitoring settings and lets the user switch monitoring on or off.
 * onCreate loads the enterprise named in the intent and the stored current connection, fills the
 * interval, retry and host-count labels and a host list from the enterprise's tunnel-monitoring
 * record, and saves toggle changes straight through enterpriseDao. It then binds to
 * VpnStateService; on connection it records in monitoringActive whether the VPN is up on this
 * enterprise.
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
import android.widget.CompoundButton;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.verizon.trustedconnection.R;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.TunnelMonitoring;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;

import app.connection.dao.ConnectionDao;
import app.databinding.TunnelMonitoringBinding;
import app.ui.HostAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.strongswan.android.logic.VpnStateService;

public class TunnelMonitoringActivity extends BaseActivity implements VpnStateService.VpnStateListener {

    private TunnelMonitoringBinding binding;
    Enterprise enterprise;
    String enterpriseName;
    HostAdapter hostAdapter;
    ConnectionInfo connectionInfo;
    ConnectionDao connectionStore;
    private Activity activity;
    private Context context;
    private VpnStateService vpnService;
    /**
     * Written only by refreshMonitoringState; it keeps its previous value, initially false,
     * whenever the VPN is not up.
     */
    boolean monitoringActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = TunnelMonitoringBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);

        activity = this;
        context = this;
        connectionStore = new ConnectionDao(this);
        // Replaced below by the stored current connection.
        connectionInfo = new ConnectionInfo();

        enterpriseName = getIntent().getStringExtra("enterpriseName");

        // The enterprise must resolve: its application-control and tunnel-monitoring records are
        // read below without null checks.
        enterprise = getEnterprise(enterpriseName);
        EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.header.logo);

        connectionInfo = connectionStore.getConnectionInfo("pref_current_connection_info");

        binding.header.settingsButton.setEnabled(true);

        binding.header.settingsButton.setOnClickListener(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View v) {
                                                               GeneralUtils enterpriseUtils = new GeneralUtils(activity.getBaseContext());
                                                               // Unlike the traffic-steering screen, this screen
                                                               // opens settings with no parameters.
                                                               enterpriseUtils.startActivityWithFlags(activity, SettingsActivity.class, null, true);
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

        // Tunnel monitoring settings of the enterprise

        TunnelMonitoring tunnelMonitoringDetails = enterprise.getApplicationControl().getTunnelMonitoring();

        // Tunnel monitoring toggle

        binding.toggleTunnelMonitoring.setChecked(enterprise.getApplicationControl().getTunnelMonitoring().isTunnelMonitorStatus());

        // Attached after the initial setChecked, so loading the stored status neither saves nor
        // shows a dialog.
        binding.toggleTunnelMonitoring.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The change is written to the in-memory enterprise, and the whole enterprise is
                // saved on the UI thread before any dialog appears.
                enterprise.getApplicationControl().getTunnelMonitoring().setTunnelMonitorStatus(isChecked);
                enterpriseDao.saveEnterprise(enterprise);

                // A new executor is made for each toggle, and its task only posts the dialog back
                // to the UI thread; shutdown still lets the already submitted task run before the
                // thread ends.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog is skipped if the activity began finishing
                                    // between the toggle and this posted run.
                                    if (!isFinishing()) {
                                        DialogHelper dialogHelper = new DialogHelper(this);
                                        dialogHelper.showDialog(activity, binding.getRoot().getContext(), getString(R.string.updated_success), null, null, DialogType.SUCCESS);
                                    }
                                }
                            });
                        } finally {

                        }

                    }
                });
                executor.shutdown();


            }
        });

        // Numbers are shown as plain decimal text; the host count is the size of the same list the
        // adapter shows, so that list must not be null.
        binding.tvTunnelInterval.setText(String.valueOf(tunnelMonitoringDetails.getInterval()));
        binding.tvTunnelRetryInterval.setText(String.valueOf(tunnelMonitoringDetails.getRetryInterval()));
        binding.tvTunnelRetryCount.setText(String.valueOf(tunnelMonitoringDetails.getRetryCount()));
        binding.tvHostCount.setText(String.valueOf(tunnelMonitoringDetails.getHosts().getHostList().size()));

        hostAdapter = new HostAdapter(tunnelMonitoringDetails.getHosts().getHostList());

        // Fixed size tells RecyclerView that item changes do not alter the list's own dimensions.
        binding.tunnelHostsList.setHasFixedSize(true);
        binding.tunnelHostsList.setLayoutManager(new LinearLayoutManager(this));
        binding.tunnelHostsList.setAdapter(hostAdapter);

        Intent service = new Intent(this, VpnStateService.class);
        // Connection is asynchronous; refreshMonitoringState runs from onServiceConnected.
        this.bindService(service, serviceConnection, BIND_AUTO_CREATE);

    }

    /**
     * The listener is removed before unbinding, and onCreate always binds, so unbinding always
     * runs. With no onPause override, the listener stays registered until destroy.
     */
    @Override
    protected void onDestroy() {
        if (vpnService != null) {
            vpnService.unregisterListener(this);
        }
        unbindService(serviceConnection);
        super.onDestroy();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLogger.debug("TunnelMonitoringActivity", "onServiceConnected");
            // LocalBinder gives the in-process service instance.
            vpnService = ((VpnStateService.LocalBinder) service).getService();
            vpnService.registerListener(TunnelMonitoringActivity.this);
            refreshMonitoringState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is cleared; the listener registration is not undone here.
            vpnService = null;
        }
    };

    /**
     * Returns early without touching the flag when the VPN is not up. Otherwise the flag is true
     * when the stored connection's enterprise name equals this screen's, ignoring case (ENT1
     * against ent1 matches), whatever the gateway.
     */
    private void refreshMonitoringState() {
        if (!isVpnConnected() || vpnService == null) {
            return;
        }

        ConnectionInfo currentConnection = new ConnectionDao(context).getConnectionInfo("pref_current_connection_info");
        if (currentConnection.getEnterpriseName().equalsIgnoreCase(this.enterpriseName)) {
            monitoringActive = true;
        } else {
            monitoringActive = false;
        }
    }

    /**
     * Same rule as the traffic-steering screen: bound, no error, and CONNECTED or CONNECTING.
     */
    private boolean isVpnConnected() {
        if (vpnService == null) {
            AppLogger.debug("TunnelMonitoringActivity", "mService null");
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
     * Empty, so later VPN state changes do not update monitoringActive; it is computed once per
     * service connection.
     */
    @Override
    public void stateChanged() {

    }

}
