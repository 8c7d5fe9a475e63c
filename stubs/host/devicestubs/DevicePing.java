package devicestubs;

import com.eltator.sase.utils.PingHelper;
import com.eltator.sase.utils.TunnelMonitor;

import app.callback.StatusListener;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device's ping tool (/system/bin/ping), which PingHelper and TunnelMonitor run
 * and which this host lacks. Host side only: Robolectric shadows that tests name in @Config.
 */
public final class DevicePing {

    private DevicePing() {
    }

    /**
     * Average round trip in ms, or -1 when the host does not answer (ping's 100% packet loss).
     * Only this machine's own addresses (loopback and local interfaces) answer; any other host
     * gets no reply, as on a network with no route to it.
     */
    static double rtt(String host) {
        try {
            long start = System.nanoTime();
            InetAddress address = InetAddress.getByName(host);
            if (address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null) {
                return Math.max((System.nanoTime() - start) / 1e6, 0.001);
            }
        } catch (Exception e) {
            // Unknown host: ping prints no summary
        }
        return -1;
    }

    /** PingHelper's ping tool: answers onValue with the round trip or onMessage on no reply. */
    @Implements(value = PingHelper.class, isInAndroidSdk = false)
    public static class ShadowPingHelper {
        @RealObject
        private PingHelper real;

        @Implementation
        protected void ping(int key, String host, int count) {
            StatusListener listener = ReflectionHelpers.getField(real, "listener");
            double rtt = rtt(host);
            if (listener != null && rtt > 0) {
                listener.onValue(key, rtt);
            } else if (listener != null) {
                listener.onMessage(key, "No reply from " + host);
            }
        }
    }

    /** TunnelMonitor's ping tool: the average round trip, -1 on no reply. */
    @Implements(value = TunnelMonitor.class, isInAndroidSdk = false)
    public static class ShadowTunnelMonitor {
        @Implementation
        protected double measureRtt(String address, int packets) {
            return rtt(address);
        }
    }
}
