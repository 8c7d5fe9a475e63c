/*
 * Runs once after a network change and chooses between host-based and server-based trusted-network
 * detection for the current enterprise. If the enterprise has a trusted-network hostname and the
 * tunnel is up, it asks the main activity to reconnect. If the tunnel is down, it probes that
 * hostname asynchronously and hands the answer to HostBasedResponseListener, which reads this
 * task's fields. Without a hostname it falls back to the receiver's server-based detection. The
 * timer that scheduled the task is cancelled either here or by the listener once the probe
 * answers.
 */
package receivers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.eltator.sase.activities.MainActivity;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.utils.AppLogger;

import java.util.Timer;
import java.util.TimerTask;

import app.network.HostTrustDetector;

import app.connection.dao.EnterpriseDao;

class HostBasedCheckTask extends TimerTask {

    /**
     * These fields are package-visible so that HostBasedResponseListener can read them after the
     * asynchronous probe returns.
     */
    final NetworkChangeReceiver receiver;
    final Context context;
    final ConnectionInfo info;
    final boolean onConnection;
    final String previousPrivateIp;
    final Timer timer;

    HostBasedCheckTask(NetworkChangeReceiver receiver, Context context, ConnectionInfo info, boolean onConnection, String previousPrivateIp, Timer timer) {
        this.receiver = receiver;
        this.context = context;
        this.info = info;
        this.onConnection = onConnection;
        this.previousPrivateIp = previousPrivateIp;
        this.timer = timer;
    }

    @Override
    public void run() {
        // Check if the Enterprise has Host based trusted network enabled.
        String orgName = info.getEnterpriseName();
        EnterpriseDao enterprise = new EnterpriseDao(context);
        // A missing enterprise, missing application control or empty hostname all lead to the
        // server-based branch below.
        Enterprise org = enterprise.getEnterprise(orgName);
        if (org != null && org.getApplicationControl() != null
                && !TextUtils.isEmpty(org.getApplicationControl().getTrustedNetworkHostname())) {
            // host based trusted network
            AppLogger.debug("NetworkChangeReceiver", "Network change. Host based trusted network enabled for org");
            // With the tunnel already up, this reconnects instead of probing the host; this path
            // cancels the timer once the reconnect is started.
            if (onConnection) {
                AppLogger.debug("NetworkChangeReceiver", "On Connection - Tunnel is up");
                Intent mainActivity = new Intent(context, MainActivity.class);
                // The new-task and clear-task flags replace any existing task with a fresh main
                // activity that carries the reconnect extras.
                mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                mainActivity.putExtra("NetworkChangeReceiver_NETWORK_CHANGE_OCCURRED", true);
                mainActivity.putExtra("NetworkChangeReceiver_HOST_BASED_RECONNECT", true);
                mainActivity.setAction("com.verizon.trustedconnection.action.RECONNECT");
                context.startActivity(mainActivity);
                timer.cancel();
            } else {
                AppLogger.debug("NetworkChangeReceiver", "Tunnel not up");

                HostTrustDetector hostTrustDetector = new HostTrustDetector();
                HostBasedResponseListener listener = new HostBasedResponseListener(this);
                hostTrustDetector.setListener(listener);
                String fqdn = org.getApplicationControl().getTrustedNetworkHostname();
                // The timer is left running here, because the listener cancels it once the probe
                // reports a result.
                hostTrustDetector.detectAsync(fqdn);
            }
        } else {
            // Server-based detection receives the IP saved before this change, which it uses to
            // treat an empty previous IP as a first detection.
            receiver.detectTrustedNetwork(context, info, previousPrivateIp);
            timer.cancel();
        }
    }
}
