/*
 * Resolves a hostname to one IP address on a background thread and reports it through a
 * DnsLookupListener. resolveHost queues pickOptimalIp, which gathers every address DNS returns. A
 * single address is reported directly. Several addresses go to an OptimalHostSelector, which calls
 * back into onHostSelected or onFailure on this object. Each finishing path reports once and shuts
 * the executor down, so an instance serves one lookup, and setCallback must be called before
 * resolveHost.
 */
package app.network;

import android.text.TextUtils;

import com.eltator.sase.models.entities.HostLatency;
import com.eltator.sase.utils.AppLogger;
import app.callback.DnsLookupListener;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DnsLookupHelper implements OptimalHostSelector.Listener {
    private static final String TAG = "DnsLookupHelper";
    /**
     * Single worker for the lookup. It is shut down once a result is reported, so the executor
     * rejects a later resolveHost on the same instance.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    DnsLookupListener callback;

    @Override
    public void onStart() {
        AppLogger.debugAtLevel2(TAG, "Optimal host process started");
    }

    @Override
    public void onHostSelected(HostLatency optimalHost) {
        if (optimalHost != null && !TextUtils.isEmpty(optimalHost.getIp())) {
            callback.onSuccess(optimalHost.getIp());
        } else {
            callback.onError("Dns lookup failed");
        }
        // Shutting down here ends the instance's work whether or not a usable IP came back.
        executor.shutdown();
    }

    @Override
    public void onFailure(Throwable t) {
        AppLogger.error(TAG, "Optimal host exception: " + t.getMessage());
        callback.onError(t.getMessage());
        executor.shutdown();
    }

    public void resolveHost(String hostname) {
        HashMap<Integer, HostLatency> hostMap = new HashMap<>();
        executor.submit(() -> pickOptimalIp(hostname, hostMap));

    }

    private void pickOptimalIp(String hostname, HashMap<Integer, HostLatency> hostMap) {
        try {

            AppLogger.debug(TAG, "Finding optimal IP from the list of IP from DNS lookup record");
            // Keys start at 1, so with one address the entry is read back as hostMap.get(1); three
            // addresses become keys 1, 2 and 3 for the selector.
            int index = 1;
            for (InetAddress address : InetAddress.getAllByName(hostname)) {
                HostLatency host = new HostLatency();
                host.setIp(address.getHostAddress());
                AppLogger.debugAtLevel3(TAG, "Dns IP: " + address.getHostAddress() + " , FQDN " + hostname);
                hostMap.put(index, host);
                index++;
            }
            AppLogger.debugAtLevel3(TAG, "Dns Lookup: " + hostMap.size());
            if (hostMap.size() == 1) {
                HostLatency hostLatency = hostMap.get(1);
                if (hostLatency != null) {
                    callback.onSuccess(hostLatency.getIp());
                } else {
                    callback.onError("DNS lookup failed");
                }
                executor.shutdown();
            } else if (hostMap.size() > 1) {
                OptimalHostSelector selector = new OptimalHostSelector();
                selector.setListener(this);
                selector.selectBest(hostMap);
            }
        } catch (UnknownHostException e) {
            AppLogger.error(TAG, e.getMessage());
            callback.onError(e.getMessage());
            executor.shutdown();
        }
    }

    public void setCallback(DnsLookupListener callback) {
        this.callback = callback;
    }
}
