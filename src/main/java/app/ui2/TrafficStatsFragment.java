/*
 * Shows live tunnel traffic counters and closes the host activity when the VPN goes down.
 * onCreateView binds the VPN state service and, for a saved connection, starts a timer. Every five
 * seconds the timer reads counters on its own thread, either from the tunnel interface for IPsec
 * or from preferences for other tunnel types, then posts a view refresh to the UI thread. The four
 * counter fields are shared between the timer thread and that UI runnable. onDestroyView cancels
 * the timer, unregisters the listener and unbinds the service, undoing what onCreateView set up.
 */
package app.ui2;

import android.annotation.SuppressLint;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.eltator.sase.SaseApplication;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.NetworkUtils;
import com.eltator.sase.utils.PreferenceStore;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Timer;
import java.util.TimerTask;

import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;
import app.databinding.StatisticsStatusBinding;

import org.strongswan.android.logic.VpnStateService;

public class TrafficStatsFragment extends Fragment implements VpnStateService.VpnStateListener {
    private StatisticsStatusBinding binding;
    private Activity activity;
    private Context context;
    private VpnStateService vpnService;
    EnterpriseDao connectionRepository;
    protected PreferenceStore prefs;
    Gateway gateway;
    /**
     * These hold the latest snapshot, not a running total, because each read resets them to zero
     * first.
     */
    long txBytes = 0, rxBytes = 0;
    long txPackets = 0, rxPackets = 0;
    /**
     * Created only when a saved connection is found; otherwise it stays null and onDestroyView
     * skips cancelling it.
     */
    Timer pollTimer;

    /**
     * Counters for non-IPsec tunnels come from four preference keys, each defaulting to zero when
     * absent.
     */
    private void loadSslStats() {
        txBytes = rxBytes = txPackets = rxPackets = 0;
        txPackets = prefs.getLong("pref_ssl_vpn_stats_tx_packets", 0);
        txBytes = prefs.getLong("pref_ssl_vpn_stats_tx_bytes", 0);
        rxPackets = prefs.getLong("pref_ssl_vpn_stats_rx_packets", 0);
        rxBytes = prefs.getLong("pref_ssl_vpn_stats_rx_bytes", 0);
        postRefresh();
    }

    @SuppressLint("NewApi")
    private void readTunStats(){
        // The reset matters for the pre-Q path, which adds into the fields with +=; without it
        // each five-second poll would add onto the previous totals. It also leaves zeros when a
        // read fails or the stats call returns null.
        txBytes = rxBytes = txPackets = rxPackets = 0;
        int sdkVersion = Build.VERSION.SDK_INT;
        // Three sources by API level: below Q the /proc/net/dev text, on Q and R
        // NetworkUtils.getTrafficStats, and from S on per-interface TrafficStats calls for tun0
        // only, which is why NewApi is suppressed.
        if (sdkVersion < Build.VERSION_CODES.Q) {
            try {
                BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/net/dev"));
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    //looking for a line like:
                    // "tun0: 12345678   1234    0    0    0     0          0         0 98765432   4321    0    0    0     0       0          0",
                    //summing up the received and sent bytes and packets of every tun* interface
                    if (line.contains("tun")) {
                        // After trimming and splitting, token 0 is the interface name with its
                        // colon, tokens 1 and 2 are received bytes and packets, and tokens 9 and
                        // 10 are transmitted bytes and packets; every tun line found is summed in.
                        String[] splitStr = line.trim().split("\\s+"); // splits on one or more spaces
                        rxBytes += Long.parseLong(splitStr[1]);
                        txBytes += Long.parseLong(splitStr[9]);
                        rxPackets += Long.parseLong(splitStr[2]);
                        txPackets += Long.parseLong(splitStr[10]);
                    }
                }

                bufferedReader.close();
            } catch (IOException e) {
                AppLogger.debug("StatisticsConnection", "Catch:: " + e.getMessage());
                e.printStackTrace();
            }
        }else if (sdkVersion == Build.VERSION_CODES.Q || sdkVersion ==  Build.VERSION_CODES.R) {
                // The returned array is read in the order tx bytes, rx bytes, tx packets, rx
                // packets.
                long[] networkStats = NetworkUtils.getTrafficStats(this.context);
                if (networkStats != null) {
                    txBytes = networkStats[0];
                    rxBytes = networkStats[1];
                    txPackets = networkStats[2];
                    rxPackets = networkStats[3];
                }
            }else if (sdkVersion >=  Build.VERSION_CODES.S) {
                    txBytes = TrafficStats.getTxBytes("tun0");
                    rxBytes = TrafficStats.getRxBytes("tun0");
                    txPackets = TrafficStats.getTxPackets("tun0");
                    rxPackets = TrafficStats.getRxPackets("tun0");
                }
                // A refresh is posted on every branch, including after a caught read error.
                postRefresh();
    }

    /**
     * Uses decimal units with one fractional digit. Values between -999 and 999 print as plain
     * bytes. Otherwise the loop divides by 1000 and steps through K, M, G, T, P, E until the
     * magnitude is under 999,950, then divides once more for display. For example, 2,500,000
     * becomes 2500 at M and prints "2.5 MB", while 999,950 steps to M and prints "1.0 MB" rather
     * than "1000.0 KB". The number is formatted with the default locale.
     */
    public static String formatBytes(long bytes) {
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        CharacterIterator ci = new StringCharacterIterator("KMGTPE");
        while (bytes <= -999_950 || bytes >= 999_950) {
            bytes /= 1000;
            ci.next();
        }
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }

    private void refreshViews() {
        binding.txBytes.setText(formatBytes(txBytes));
        binding.rxBytes.setText(formatBytes(rxBytes));
        binding.txPackets.setText(txPackets + "");
        binding.rxPackets.setText(rxPackets + "");
        GeneralUtils.alignTextByLayoutDirection(context, binding.txPackets);
        GeneralUtils.alignTextByLayoutDirection(context, binding.rxPackets);
    }

    /**
     * Called from the timer thread, so view updates are handed to the activity captured in
     * onCreateView.
     */
    private void postRefresh(){
        activity.runOnUiThread(() -> refreshViews());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        binding = StatisticsStatusBinding.inflate(getLayoutInflater());
        LinearLayout root = binding.getRoot();
        activity = this.getActivity();
        context = getContext();
        // BIND_AUTO_CREATE starts the service if needed, and onServiceConnected later registers
        // this fragment as a state listener; the matching unbind is in onDestroyView.
        context.bindService(new Intent(context, VpnStateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        connectionRepository = new EnterpriseDao(context);
        prefs = SaseApplication.getPreferenceStore();
        ConnectionDao connectionDao = new ConnectionDao(context);
        final ConnectionInfo connectionInfo = connectionDao.getConnectionInfo("pref_current_connection_info");

        if (!TextUtils.isEmpty(connectionInfo.getEnterpriseName())
                && !TextUtils.isEmpty(connectionInfo.getGroupOrGatewayName()) && !TextUtils.isEmpty(String.valueOf(connectionInfo.getStartTime()))) {

            connectionRepository.getEnterprise(connectionInfo.getEnterpriseName());
            pollTimer = new Timer();
            // The first run comes after 100 ms, then one every 5000 ms at a fixed rate on the
            // Timer's own thread. The tunnel type is looked up again on each tick, so a switch
            // between IPsec and other types takes effect on the next poll.
            pollTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {

                    if (connectionRepository.getCurrentTunnelType(connectionInfo).equalsIgnoreCase("IPSEC")) {
                        readTunStats();
                    } else {
                        loadSslStats();
                    }

                }
            }, 100, 5000);

            Enterprise enterprise = connectionRepository.getEnterprise(connectionInfo.getEnterpriseName());
            gateway = connectionRepository.getGatewayByName(enterprise, connectionInfo.getGroupOrGatewayName());
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLogger.debug("StatisticsConnection","onDestroy:: Timer cancelled");
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        if (vpnService != null) {
            vpnService.unregisterListener(this);
            vpnService = null;
        }
        context.unbindService(serviceConnection);
        (DialogHelper.getInstance(this)).releaseInstance();
    }

    @Override
    public void stateChanged() {
        if (vpnService == null) {
            return;
        }
        AppLogger.debug("StatisticsConnection", "StateChanged: " + vpnService.getState());
        // The host activity is finished once the VPN is disconnecting or disabled, while other
        // states are only logged. The null check above ignores calls that arrive before binding or
        // after unbinding.
        if (getActivity() != null && (vpnService.getState() == VpnStateService.State.DISCONNECTING || vpnService.getState() == VpnStateService.State.DISABLED)) {
            getActivity().finish();
        }
    }

    /**
     * Callback when a VPN service is bound, implementation of ServiceConnection
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLogger.debug("StatisticsConnection", "onServiceConnected");
            // The binder is cast to the service's local binder, which needs the service running in
            // this process.
            vpnService = ((VpnStateService.LocalBinder) service).getService();
            vpnService.registerListener(TrafficStatsFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLogger.debug("StatisticsConnection", "onServiceDisconnected");
            // Dropping the reference makes stateChanged return early until the service connects
            // again.
            vpnService = null;
        }
    };
}
