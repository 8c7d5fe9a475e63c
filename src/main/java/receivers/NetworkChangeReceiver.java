/*
 * Reacts to connectivity broadcasts by comparing the new network with state saved in preferences
 * (the previous network type, the private IP and, on ChromeOS ARC, a network id). It then restarts
 * keep-alive, clears the trusted-network screen, or schedules a trusted-network check six seconds
 * later. That check runs in HostBasedCheckTask and may call detectTrustedNetwork, which resolves
 * the connect URL's host, asks a discovery server whether the network is trusted, and starts the
 * main activity with an action that matches the answer. handleNetworkChange saves the new network
 * type only at its end, so every earlier read still sees the previous one, and it sets alwaysOn,
 * reconnectOn and connectionStore before the detection callback reads them.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.activities.MainActivity;
import com.eltator.sase.models.entities.Capabilities;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.services.KeepAliveService;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.PreferenceStore;
import com.eltator.sase.utils.DnsEntryStore;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.NetworkUtils;

import java.util.Timer;
import java.util.TimerTask;

import app.callback.DnsLookupListener;
import app.network.DnsLookupHelper;
import app.network.TrustedNetworkDetector;

import app.connection.dao.ConnectionDao;

public class NetworkChangeReceiver extends BroadcastReceiver {
    PreferenceStore preferences = SaseApplication.getPreferenceStore();
    /**
     * These three fields are set in handleNetworkChange and read later by the detection callback.
     * On an instance that never ran handleNetworkChange, both flags are false and connectionStore
     * is null, which the callback checks before saving.
     */
    boolean alwaysOn;
    boolean reconnectOn;
    ConnectionDao connectionStore;

    /**
     * Network type 0 is treated as not connected (see the log at the trusted-UI removal), and
     * isConnectionRestored counts only 1 or 2 as connected types.
     */
    private void handleNetworkChange(Context context, String privateIp, int networkTypeId) {
        String tag = "NetworkChangeReceiver";
        // The previous IP is read before it is overwritten below, and its empty default makes any
        // non-null IP count as changed on the first run.
        String previousIp = preferences.getString("private_ip", "");
        AppLogger.info(tag, "previousStatus: " + getPreviousStatus()
                + " currentStatus: " + networkTypeId
                + " Network State Changes: " + isConnectionRestored(getPreviousStatus(), networkTypeId));
        if (privateIp != null) {
            AppLogger.info(tag, "Is Private IP changed: "
                    + !privateIp.equalsIgnoreCase(previousIp) + "Previous IP " + previousIp
                    + ", current IP " + privateIp);
        }
        // A null IP, as produced when ChromeOS polling times out, leaves the saved IP untouched.
        if (privateIp != null) {
            preferences.put("private_ip", privateIp);
        }
        boolean onConnection = preferences.getBoolean("pref_on_connection", false);
        connectionStore = new ConnectionDao(context);
        ConnectionInfo connectionInfo = connectionStore.getConnectionInfo("pref_current_connection_info");
        AppLogger.debugAtLevel2(tag, "Current Trusted network status - " + connectionInfo.isTrustedNetwork());
        alwaysOn = preferences.getBoolean("pref_always_on", false);
        reconnectOn = preferences.getBoolean("pref_reconnect_on", false);
        // This condition only gates a log line and has no other effect.
        if (networkTypeId != 0
                && isConnectionRestored(getPreviousStatus(), networkTypeId) && !onConnection && !connectionInfo.isTrustedNetwork()) {
            AppLogger.info(tag, "Always-on: " + alwaysOn + " Reconnect on: " + reconnectOn);
        }

        boolean isNetworkOffOn = networkTypeId != 0 && isConnectionRestored(getPreviousStatus(), networkTypeId)
                && !TextUtils.isEmpty(privateIp) && privateIp.equalsIgnoreCase(previousIp);
        AppLogger.debug(tag, "isNetworkOffOn: " + isNetworkOffOn);

        // Network came back with the same IP inside a trusted network: restart the keep-alive service
        if (isNetworkOffOn && connectionInfo.isTrustedNetwork()
                && !new GeneralUtils(context).isServiceRunning(KeepAliveService.class)) {
            // Keep-alive restarts only when the tunnel response carries a non-empty keep-alive
            // interval, and the start time is persisted before the service launches.
            if (connectionInfo.getTunnelResponse() != null
                    && !TextUtils.isEmpty(connectionInfo.getTunnelResponse().getKeepaliveInterval())) {
                connectionInfo.setKeepAliveStartTime(System.currentTimeMillis());
                connectionStore.saveConnectionInfo(connectionInfo, "pref_current_connection_info");
                context.startService(new Intent(context, KeepAliveService.class));
            }
        }

        // Example: previous status 0, current type 2 and an unchanged IP still schedule the check,
        // because the network is coming back from disconnected. The task receives previousIp, not
        // the new IP.
        if (networkTypeId != 0 && (isNetworkChanged(privateIp, previousIp, context) || getPreviousStatus() == 0)) {
            Timer timer = new Timer();
            // The timer is handed to the task so that the task, or its listener, can cancel it
            // after the single run.
            timer.schedule(new HostBasedCheckTask(this, context, connectionInfo, onConnection, previousIp, timer), 6000);
        } else {
            // The network type is read again here instead of reusing networkTypeId, so after
            // ChromeOS polling the two values may differ.
            if (NetworkUtils.getNetworkTypeId(context) == 0 && connectionInfo.isTrustedNetwork()) {
                AppLogger.logDebug(tag, "Remove trusted network UI, when the network is not connected");
                Intent mainActivity = new Intent(context, MainActivity.class);
                mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainActivity.putExtra("IS_TRUSTED_NETWORK", false);
                mainActivity.putExtra("IS_HOST_BASE_TRUSTED_NETWORK", false);
                mainActivity.setAction("com.verizon.trustedconnection.action.TRUSTED_NETWORK");
                context.startActivity(mainActivity);
            }
        }
        // The new type is saved last so that every getPreviousStatus call above sees the state
        // from before this broadcast.
        preferences.put("pref_previous_network_status", networkTypeId);
    }

    /**
     * Returns with only an error log when the connect URL is empty. Otherwise it registers the
     * result listener, then resolves the host and calls discover after either a DNS success or a
     * DNS error, so discovery follows whenever resolveHost reports back.
     */
    final void detectTrustedNetwork(final Context context, final ConnectionInfo connectionInfo, final String previousIp) {
        String url = connectionInfo.getConnectUrl();

        if (TextUtils.isEmpty(url)) {
            AppLogger.error("NetworkChangeReceiver", "TrustedNetworkDetection server url empty");
            return;
        }
        TrustedNetworkDetector trustedNetworkDetector = new TrustedNetworkDetector(context);
        trustedNetworkDetector.setListener(new TrustedNetworkDetector.TrustedNetworkListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onDetectionResult(boolean isTrustedNetwork, boolean isFqdn, Capabilities capabilities, boolean isEipSupported) {
                String TAG = "NetworkChangeReceiver";
                try {
                    AppLogger.debug(TAG, "DiscoverApi: onResponse: isTrustedNetwork: "
                            + isTrustedNetwork + " Previous isTrustedNetwork: " + connectionInfo.isTrustedNetwork());
                    // The first branch applies when the network is trusted now and was not stored
                    // as trusted, or when it is trusted both times and the previous IP is empty,
                    // as on the first change after the IP default "". In either case the
                    // trusted-network screen is shown.
                    if ((isTrustedNetwork && !connectionInfo.isTrustedNetwork())
                            || (isTrustedNetwork && connectionInfo.isTrustedNetwork() && TextUtils.isEmpty(previousIp))) {
                        AppLogger.debug(TAG, "Show trusted network");
                        Intent mainActivity = new Intent(context, MainActivity.class);
                        mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if (capabilities != null) {
                            Gson gson = new Gson();
                            // Capabilities travel as a JSON string extra, and the extra is omitted
                            // when they are null.
                            String json = gson.toJson(capabilities);
                            mainActivity.putExtra("CAPABILITIES", json);
                        }

                        mainActivity.putExtra("IS_TRUSTED_NETWORK", true);
                        mainActivity.putExtra("IS_FQDN", isFqdn);
                        mainActivity.putExtra("IS_EIP_SUPPORTED", isEipSupported);
                        mainActivity.setAction("com.verizon.trustedconnection.action.TRUSTED_NETWORK");
                        context.startActivity(mainActivity);
                    } else if ((!isTrustedNetwork && connectionInfo.isTrustedNetwork())
                            || (!isTrustedNetwork && connectionInfo.isTrustedNetwork()
                            && TextUtils.isEmpty(previousIp))) {
                        AppLogger.debug(TAG, "Establish the tunnel");
                        // The cleared flag is saved before launch so that the next network change
                        // reads the network as untrusted.
                        connectionInfo.setTrustedNetwork(false);
                        // When connectionStore is null, the cleared flag lives only in this
                        // ConnectionInfo object and is not persisted.
                        if (connectionStore != null) {
                            connectionStore.saveConnectionInfo(connectionInfo, "pref_current_connection_info");
                        }
                        Intent mainActivity = new Intent(context, MainActivity.class);
                        mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mainActivity.putExtra("IS_TRUSTED_NETWORK", false);
                        mainActivity.putExtra("NetworkChangeReceiver_NETWORK_CHANGE_OCCURRED", true);
                        mainActivity.putExtra("IS_EIP_SUPPORTED", isEipSupported);
                        mainActivity.setAction("com.verizon.trustedconnection.action.RECONNECT");
                        context.startActivity(mainActivity);
                    } else if (!isTrustedNetwork && (alwaysOn || reconnectOn)) {
                        AppLogger.info(TAG, "Always-on: " + alwaysOn + " Reconnect on: " + reconnectOn);
                        Intent mainActivity = new Intent(context, MainActivity.class);
                        mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (alwaysOn) {
                            mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mainActivity.putExtra("NetworkChangeReceiver_NETWORK_CHANGE_OCCURRED", true);
                            mainActivity.setAction("com.verizon.trustedconnection.action.START_PROFILE");
                        }
                        context.startActivity(mainActivity);
                    } else {
                        AppLogger.debug(TAG, "Network change triggers no action");
                        //Stop the KeepAlive API call here(When in On Connected State and move to host base trusted network)
                        if (isTrustedNetwork && connectionInfo.isTrustedNetwork()) {
                            AppLogger.debug(TAG, "Check and Stop keep alive API call during host base trusted network");
                            if (new GeneralUtils(context).isServiceRunning(KeepAliveService.class)) {
                                Intent intent = new Intent(context, KeepAliveService.class);
                                context.stopService(intent);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception raised while acting on the result is logged and does not leave
                    // the callback.
                    AppLogger.error(TAG, "Exception: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A failed discovery is only logged: no activity starts and the stored state is
                // unchanged.
                AppLogger.debug("NetworkChangeReceiver", "onFailure: " + throwable.getMessage());
            }
        });
        String dnsHost = null;
        if (!TextUtils.isEmpty(connectionInfo.getConnectUrl())) {
            AppLogger.info("NetworkChangeReceiver", "TrustedNetworkDetection Discover Call");
            final String host = GeneralUtils.replaceHostInUrl(dnsHost, connectionInfo.getConnectUrl(), true);
            DnsLookupHelper dnsHelper = new DnsLookupHelper();
            dnsHelper.setCallback(new DnsLookupListener() {
                @Override
                public void onSuccess(String ip) {
                    // The resolved address is cached under the host in DnsEntryStore before
                    // discovery runs.
                    new DnsEntryStore().put(host, ip);
                    AppLogger.debugAtLevel2("NetworkChangeReceiver", "DNS entry added: "
                            + ip + " for " + host);
                    trustedNetworkDetector.discover(connectionInfo);
                }

                @Override
                public void onError(String msg) {
                    AppLogger.errorAtLevel2("NetworkChangeReceiver", "DnsLookup failed: "
                            + msg);
                    // Execute the discover call anyways.
                    trustedNetworkDetector.discover(connectionInfo);
                }
            });
            // resolve from FQDN
            dnsHelper.resolveHost(host);
        }
    }

    /**
     * The default 0 makes the first broadcast ever look like a return from a disconnected state.
     */
    private int getPreviousStatus() {
        return preferences.getInt("pref_previous_network_status", 0);
    }

    /**
     * Check if the connection is restored
     *
     * @param previousStatus previous state of network
     * @param currentStatus  current state
     * @return true if the connection is restored, else false
     */
    private boolean isConnectionRestored(int previousStatus, int currentStatus) {
        return previousStatus == 0 && (currentStatus == 1
                || currentStatus == 2);
    }

    /**
     * Uses the active Network's toString as its id, and if that throws, falls back to the network
     * info's extra info. The new id is stored, and the method returns true only when the id is
     * non-empty and differs from the saved one, ignoring case; e.g. saved "" and new "100" gives
     * true. With no active network the id stays null, the saved id is kept and the result is
     * false.
     */
    private boolean hasNetworkIdChanged(Context context) {

        // Fall back to the application context
        context = (context == null) ? SaseApplication.getAppContext() : context;
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);

        String networkId = null;
        if (connectivityManager != null && connectivityManager.getActiveNetwork() != null) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            try {
                networkId = activeNetwork.toString();
            } catch (Exception ex) {
                AppLogger.error("NetworkChangeReceiver", "getActiveNetwork Error: " + ex);
                networkId = connectivityManager.getNetworkInfo(activeNetwork).getExtraInfo();
            }
        }

        String previousNetworkId = preferences.getString("network_id", "");
        boolean isNetworkIdChanged = false;
        if (networkId != null) {
            AppLogger.debugAtLevel2("NetworkChangeReceiver",
                    "Interface networkId: " + networkId + " previousNetworkId: " + previousNetworkId);
            preferences.put("network_id", networkId);
            isNetworkIdChanged = (!TextUtils.isEmpty(networkId) && !networkId.equalsIgnoreCase(previousNetworkId)) ? true : false;
        }

        return isNetworkIdChanged;
    }

    private boolean isNetworkChanged(String privateIp, String previousIp, Context context) {
        String tag = "NetworkChangeReceiver";
        AppLogger.debugAtLevel2(tag, "Is Network changed privateIp " + privateIp + ", previousPrivateIp " + previousIp);
        boolean isNetworkChanged = false;
        if (privateIp != null && !previousIp.equalsIgnoreCase(privateIp)) {
            AppLogger.info(tag, "Network Changed Based on IP: " + privateIp + " PreIP: " + previousIp);
            isNetworkChanged = true;
        }
        // If chromeos-arc special case detection
        else if (GeneralUtils.isChromeOsArcDevice(context)) {
            isNetworkChanged = hasNetworkIdChanged(context);
        }
        return isNetworkChanged;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String tag = "NetworkChangeReceiver";
        AppLogger.info(tag, "Received Network Change: " + intent.getAction());
        // Only connectivity broadcasts are processed, and other actions are just logged above.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            int networkTypeId = NetworkUtils.getNetworkTypeId(context);
            // Polls for the IP here: first at 100 ms, then every 300 ms, for at most 5 tries (the
            // last near 1300 ms). It stops at the first non-empty IP; if none arrives,
            // handleNetworkChange is called with a null IP.
            if (GeneralUtils.isChromeOsArcDevice(context)) {
                // A one-element array lets the anonymous TimerTask increment a counter that it
                // captures as effectively final.
                final int[] timeToWaitCount = new int[]{0};

                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // The counter reaches 5 after the try near 1300 ms, so the null-IP call
                        // and the cancel happen on a sixth run near 1600 ms.
                        if (timeToWaitCount[0] == 5) {
                            timer.cancel();
                            handleNetworkChange(context, null, networkTypeId);
                        } else {
                            String privateIp = GeneralUtils.getLocalIpAddress(networkTypeId);
                            timeToWaitCount[0]++;
                            if (!TextUtils.isEmpty(privateIp)) {
                                AppLogger.infoAtLevel2(tag, "Received private IP now execute " + privateIp);
                                handleNetworkChange(context, privateIp, networkTypeId);
                                timer.cancel();
                            } else {
                                AppLogger.errorAtLevel2(tag, "Private IP not received");
                            }
                        }
                    }
                };
                timer.schedule(task, 100, 300);
            } else {
                // Other devices read the IP once, at once, and pass it on even if it is null or
                // empty.
                String privateIp = GeneralUtils.getLocalIpAddress(networkTypeId);
                handleNetworkChange(context, privateIp, networkTypeId);
            }
        }
    }
}
