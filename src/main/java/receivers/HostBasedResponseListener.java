/*
 * Receives the asynchronous answer of the host probe started by HostBasedCheckTask and acts on it
 * using that task's context, connection info and previous IP. A reachable host shows the
 * trusted-network screen, while an unreachable one falls back to server-based detection. Either
 * way, the task's timer is cancelled afterwards.
 */
package receivers;

import android.content.Intent;

import com.eltator.sase.activities.MainActivity;
import com.eltator.sase.utils.AppLogger;

import app.network.HostTrustDetector;

class HostBasedResponseListener implements HostTrustDetector.TrustListener {

    final HostBasedCheckTask task;

    HostBasedResponseListener(final HostBasedCheckTask task) {
        this.task = task;
    }

    @Override
    public void onResult(boolean value) {
        if (value) {
            AppLogger.debug("NetworkChangeReceiver", "onResponse Host Based TN Nw detected");
            // The activity is launched only when the stored info is not already trusted, so a
            // repeated positive result does not restart it.
            if (!task.info.isTrustedNetwork()) {
                Intent mainActivity = new Intent(task.context, MainActivity.class);
                mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainActivity.putExtra("IS_TRUSTED_NETWORK", true);
                mainActivity.putExtra("IS_HOST_BASE_TRUSTED_NETWORK", true);
                mainActivity.setAction("com.verizon.trustedconnection.action.TRUSTED_NETWORK");
                task.context.startActivity(mainActivity);
            }
        } else {
            AppLogger.debug("NetworkChangeReceiver", "onResponse Host Based TN Nw not detected");
            task.receiver.detectTrustedNetwork(task.context, task.info, task.previousPrivateIp);
        }
        // Cancelling after both branches ends the timer thread that ran the task.
        task.timer.cancel();
    }
}
