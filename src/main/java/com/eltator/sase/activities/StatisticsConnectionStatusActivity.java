/*
 * Shows the live VPN connection: enterprise, optional group and gateway names, logo, time elapsed
 * since the connection started, and sent and received byte and packet counters. The details come
 * from the ConnectionInfo saved under pref_current_connection_info. Only when its names are set
 * does the view fill and a Timer start that refreshes the counters every five seconds. The
 * counters come from the tunnel interface for IPSEC and from saved preferences for other tunnel
 * types. The Timer thread writes the four counter fields and posts updateViews to the UI thread.
 * The activity binds to VpnStateService and closes when that service reports disconnecting or
 * disabled.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;

import com.verizon.trustedconnection.R;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Timer;
import java.util.TimerTask;

import app.connection.dao.ConnectionDao;
import app.databinding.ActivityStatisticsBinding;

import org.strongswan.android.logic.VpnStateService;

public class StatisticsConnectionStatusActivity extends BaseActivity implements VpnStateService.VpnStateListener {
    private static final String TAG = "StatisticsConnectionStatusActivity";
    private ActivityStatisticsBinding binding;
    private Activity activity;
   private Context context;
    /**
     * Stays null when the saved connection lacks its names, which onDestroy checks for.
     */
    Timer timer;
    Gateway gateway;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    private VpnStateService vpnStateService;
    /**
     * Written by the Timer thread and read on the UI thread in updateViews; each refresh resets
     * all four to zero before reading new values.
     */
    long txBytes = 0;
    long rxBytes = 0;
    long txPackets = 0;
    long rxPackets = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityStatisticsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        activity = this;
        context = this;

        ConnectionDao connectionDao = new ConnectionDao(this);
        ConnectionInfo connectionInfo = connectionDao.getConnectionInfo("pref_current_connection_info");
        // The detail views, timer and gateway lookup are set up only when the enterprise name and
        // the group-or-gateway name are non-empty; otherwise the counters keep their layout
        // defaults.
        if (!TextUtils.isEmpty(connectionInfo.getEnterpriseName()) && !TextUtils.isEmpty(connectionInfo.getGroupOrGatewayName()) && !TextUtils.isEmpty(String.valueOf(connectionInfo.getStartTime()))) {

            binding.connectionDetails.connectionDetails.tvEnterpriseName.setText(connectionInfo.getEnterpriseName());
            if (connectionInfo.isGrouped()) {
                binding.connectionDetails.connectionDetails.groupLayout.setVisibility(View.VISIBLE);
                binding.connectionDetails.connectionDetails.tvGroupName.setText(connectionInfo.getGroupedGateway().getName());
            } else {
                binding.connectionDetails.connectionDetails.groupLayout.setVisibility(View.GONE);
            }
            binding.connectionDetails.connectionDetails.extraInfoLayout.setVisibility(View.GONE);
            binding.connectionDetails.connectionDetails.tvGatewayName.setText(getString(R.string.gateway_colon)+" "+connectionInfo.getGateway().getName());
            Enterprise enterprise = getEnterprise(connectionInfo.getEnterpriseName());
            EnterpriseLogoLoader.showEnterpriseLogo(context,enterprise,binding.header.logo);
            binding.connectionDetails.chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    // Each tick replaces the chronometer's own text with
                    // GeneralUtils.formatElapsedTime applied to the base, which is the saved
                    // connection start time.
                    chronometer.setText(GeneralUtils.formatElapsedTime(chronometer.getBase()));
                }
            });
            binding.connectionDetails.chronometer.setBase(connectionInfo.getStartTime());
            binding.connectionDetails.chronometer.start();

            timer = new Timer();
            // The first run comes after 100 ms and then every 5000 ms, on the Timer's background
            // thread rather than the UI thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The tunnel type is checked on every run, so a change of type takes effect at
                    // the next tick; "IPSEC" matches in any letter case.
                    if (enterpriseDao.getCurrentTunnelType(connectionInfo).equalsIgnoreCase("IPSEC")){
                        readTrafficStats();
                    }
                    else {
                        loadSavedStats();
                    }

                }
            }, 100, 5000);
            Enterprise enterprise1 = getEnterpriseDao().getEnterprise(connectionInfo.getEnterpriseName());
            gateway = getEnterpriseDao().getGatewayByName(enterprise1, connectionInfo.getGroupOrGatewayName());
        }
        binding.header.settingsButton.setEnabled(true);
        binding.header.settingsButton.setImageDrawable(getDrawable(R.drawable.ic_network_bars));
        binding.header.settingsButton.setVisibility(View.INVISIBLE);
        binding.header.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // BIND_AUTO_CREATE creates the service if needed; the listener is registered only once
        // onServiceConnected delivers the binder.
        bindService(new Intent(this, VpnStateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void loadSavedStats() {
        // Keys that were never saved read as 0, so a session with no stored counters shows zeros.
        txBytes = 0;
        rxBytes = 0;
        txPackets = 0;
        rxPackets = 0;
        txPackets = sharedPreferencesManager.getLong("pref_ssl_vpn_stats_tx_packets", 0);
        txBytes = sharedPreferencesManager.getLong("pref_ssl_vpn_stats_tx_bytes", 0);
        rxPackets = sharedPreferencesManager.getLong("pref_ssl_vpn_stats_rx_packets", 0);
        rxBytes = sharedPreferencesManager.getLong("pref_ssl_vpn_stats_rx_bytes", 0);
        postViewUpdate();
    }

    @Override
    protected void onDestroy() {
        AppLogger.debug(TAG, "onDestroy:: Timer cancelled");
        // The timer exists only when onCreate found complete connection details.
        if (timer != null) {
            timer.cancel();
        }
        // The service may not have connected yet, or may already be disconnected.
        if (vpnStateService != null) {
            vpnStateService.unregisterListener(this);
        }
        // bindService is called unconditionally in onCreate, so the connection is always unbound
        // here.
        unbindService(serviceConnection);
        DialogHelper.getInstance(this).releaseInstance();
        super.onDestroy();
    }

    private void readTrafficStats() {
        // The zero start is needed because the /proc branch adds to these fields with +=, and a
        // null stats array or a failed read then shows zeros instead of the previous values.
        txBytes = 0;
        rxBytes = 0;
        txPackets = 0;
        rxPackets = 0;
        // Below API 29 this sums every /proc/net/dev line containing "tun". The colon after the
        // name becomes a space, since a wide rx byte count follows it directly. After splitting,
        // field 0 is the interface name, fields 1–2 are rx bytes and packets, and fields 9–10 are
        // tx bytes and packets.
        if (Build.VERSION.SDK_INT < 29) {

            try {
                BufferedReader reader = new BufferedReader(new FileReader("/proc/net/dev"));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("tun")) {
                        String[] numbers = line.replace(':', ' ').trim().split("\\s+");
                        rxBytes += Long.parseLong(numbers[1]);
                        txBytes += Long.parseLong(numbers[9]);
                        rxPackets += Long.parseLong(numbers[2]);
                        txPackets += Long.parseLong(numbers[10]);
                    }

                }
                reader.close();
            } catch (FileNotFoundException e) {
                AppLogger.debug(TAG, "Catch:: " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                AppLogger.debug(TAG, "Catch:: " + e.getMessage());
                e.printStackTrace();
            }
        } else {

            if ((Build.VERSION.SDK_INT == 29) || Build.VERSION.SDK_INT  == 30) {
                // The array is read as tx bytes, rx bytes, tx packets, rx packets; a null result
                // leaves the zeros set above.
                long [] stats = NetworkUtils.getTrafficStats(context);
                if (stats != null) {
                    txBytes = stats[0];
                    rxBytes = stats[1];
                    txPackets = stats[2];
                    rxPackets = stats[3];
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From API 31 the counters come from TrafficStats for the interface named tun0
                    // only, not summed over every tun line as in the /proc branch.
                    txBytes = TrafficStats.getTxBytes("tun0");
                    rxBytes = TrafficStats.getRxBytes("tun0");
                    txPackets = TrafficStats.getTxPackets("tun0");
                    rxPackets = TrafficStats.getRxPackets("tun0");
                }
            }
        }
        postViewUpdate();

    }

    @Override
    public void stateChanged() {
        AppLogger.debug(TAG, "StateChanged: " + vpnStateService.getState());
        // Any other state leaves the screen open; these two states close it because the tunnel is
        // going down.
        if (vpnStateService.getState() == VpnStateService.State.DISCONNECTING || vpnStateService.getState() == VpnStateService.State.DISABLED) {
            finish();
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLogger.debug(TAG, "onServiceConnected");
            // The binder is the service's LocalBinder, which hands back the service object so this
            // activity can register as its listener.
            vpnStateService = ((VpnStateService.LocalBinder) service).getService();
            vpnStateService.registerListener(StatisticsConnectionStatusActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLogger.debug(TAG, "onServiceDisconnected");
            vpnStateService = null;
        }

    };

    private void updateViews() {
        binding.txBytesValue.setText(formatBytes(txBytes));
        binding.rxBytesValue.setText(formatBytes(rxBytes));
        // Packet counts are shown as plain numbers, without the unit scaling used for bytes.
        binding.txPacketsValue.setText(""+txPackets);
        binding.rxPacketsValue.setText(""+rxPackets);
        GeneralUtils.alignTextByLayoutDirection(context, binding.txPacketsValue);
        GeneralUtils.alignTextByLayoutDirection(context, binding.rxPacketsValue);
    }

    private void postViewUpdate() {
        // Required because readTrafficStats and loadSavedStats run on the Timer thread, while
        // views may only be changed on the UI thread.
        runOnUiThread(() -> updateViews());
    }

    /**
     * Scales by 1000, not 1024, and keeps the sign of negative values.
     */
    public static String formatBytes(long bytes) {
        // Values strictly between -1000 and 1000 print as whole bytes; for example, 999 gives "999
        // B".
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        CharacterIterator ci = new StringCharacterIterator("KMGTPE");
        // Worked example: 1,234,567 passes the test once, becomes 1234 with the unit moved from K
        // to M, and prints "1.2 MB". The 999,950 limit makes 999,950 print "1.0 MB" instead of
        // rounding up to "1000.0 KB".
        while (bytes <= -999_950 || bytes >= 999_950) {
            bytes /= 1000;
            ci.next();
        }
        // The last division by 1000.0 gives one decimal place, written in the default locale's
        // format.
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }

}
