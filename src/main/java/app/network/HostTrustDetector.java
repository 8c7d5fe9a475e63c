package app.network;

import android.text.TextUtils;

import com.eltator.sase.models.entities.HostLatency;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.IpAddressUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HostTrustDetector is responsible for resolving a given host to one or more IP addresses
 * and handing them to {@link OptimalHostSelector} to select the best available host.
 *
 * <p>This detector is used for determining if a host is reachable based on successful
 * DNS resolution and host selection. It handles both direct IPs and domain names.</p>
 *
 * <p><b>Example Usage:</b></p>
 * <pre>{@code
 * HostTrustDetector detector = new HostTrustDetector();
 * detector.setListener(isTrusted -> {
 *     if (isTrusted) {
 *         Log.d("TRUST", "Host is trusted and reachable.");
 *     } else {
 *         Log.e("TRUST", "Host resolution failed.");
 *     }
 * });
 * detector.detectAsync("example.com");
 * }</pre>
 */
public class HostTrustDetector implements OptimalHostSelector.Listener {

    /**
     * Keys are 1-based indexes. Each resolution starts with a fresh map, so entries from
     * earlier calls on the same instance do not carry over.
     */
    HashMap<Integer, HostLatency> latencyMap = new HashMap<>();
    TrustListener listener;

    /**
     * Attempts to resolve a given host or IP to an IP address and populate the latency map.
     *
     * <p>If the host is an IPv4 or IPv6 address, it is directly added to the latency map.
     * Otherwise, the method resolves all the domain's IP addresses using DNS.</p>
     *
     * <p>If the latency map is not empty, the best host is selected
     * using {@link OptimalHostSelector}. Resolution failures are reported to the listener.</p>
     *
     * @param host The input host name or IP address to resolve.
     */
    private void resolveHost(String host) {
        latencyMap = new HashMap<>();
        try {
            if (!TextUtils.isEmpty(host)) {
                int i = 1;
                // A literal IPv4 or IPv6 address skips DNS and becomes the single entry 1, with ip
                // and host both set to that address.
                if (IpAddressUtils.isIpv4Address(host) || IpAddressUtils.isIpv6Address(host)) {
                    HostLatency hostLatency = new HostLatency();
                    hostLatency.setIp(host);
                    hostLatency.setHost(host);
                    latencyMap.put(i, hostLatency);
                } else {
                    // Each resolved address gets its own key, starting at 1. For example, three
                    // addresses fill keys 1, 2 and 3.
                    for (InetAddress ipAddress : InetAddress.getAllByName(host)) {
                        HostLatency hostLatency = new HostLatency();
                        hostLatency.setIp(ipAddress.getHostAddress());
                        hostLatency.setHost(host);
                        latencyMap.put(i, hostLatency);
                        AppLogger.debugAtLevel2("HostBasedTrustedNetworkDetection", "Dns IP: i " + i + " , " +
                                ipAddress.getHostAddress() + ", Host: " + host);
                        i++;
                    }
                }

                // Call latency listener
                if (!latencyMap.isEmpty()) {
                    OptimalHostSelector hostSelector = new OptimalHostSelector();
                    hostSelector.setListener(this);
                    hostSelector.selectBest(latencyMap);
                }
            } else {
                AppLogger.error("HostBasedTrustedNetworkDetection", "Host is empty");
                if (listener != null) {
                    listener.onResult(false);
                }
            }
        } catch (UnknownHostException e) {
            AppLogger.error("HostBasedTrustedNetworkDetection", "Exception: " + e);
            if (listener != null) {
                listener.onResult(false);
            }
        }
    }

    /**
     * Called once the optimal host is selected. Notifies the listener if successful.
     *
     * @param host The selected {@link HostLatency} object.
     */
    @Override
    public void onHostSelected(HostLatency host) {
        // A null selection produces no callback at all.
        if (host != null) {
            AppLogger.debug("HostBasedTrustedNetworkDetection", "Host: " + host.getHost());
            if (listener != null) {
                listener.onResult(true);
            }
        }
    }

    /**
     * Called if host selection fails.
     *
     * @param e Exception describing the failure.
     */
    @Override
    public void onFailure(Throwable e) {
        AppLogger.error("HostBasedTrustedNetworkDetection", "onFailure: " + e.getMessage());
        if (listener != null) {
            listener.onResult(false);
        }
    }

    /**
     * Called before optimal host selection begins.
     */
    @Override
    public void onStart() {
        // If required the implement later
    }

    /**
     * Asynchronously resolves and selects the optimal host using a single-threaded executor.
     *
     * @param host The domain name or IP address to evaluate.
     */
    public void detectAsync(String host) {
        // Each call gets its own executor. shutdown still lets the submitted task run, then ends
        // the thread. Overlapping calls on one instance share latencyMap.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> resolveHost(host));
        executor.shutdown();
    }

    /**
     * Sets a listener to receive the result of host trust detection.
     *
     * @param listener A {@link TrustListener} instance.
     */
    public void setListener(TrustListener listener) {
        this.listener = listener;
    }

    /**
     * Callback interface to receive the result of host trust detection.
     */
    public interface TrustListener {
        void onResult(boolean isTrusted);
    }
}
