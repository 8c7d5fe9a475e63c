/*
 * Reloads the app's managed restrictions through RestrictionsHelper whenever the system reports
 * that application restrictions changed. Any other broadcast is only logged.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.RestrictionsHelper;

public class RestrictionsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String tag = "RestrictionsReceiver";
        AppLogger.debug(tag, "onReceive");

        // The constant-first comparison means a broadcast with a null action simply skips the
        // reload.
        if (Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED.equals(intent.getAction())) {
            AppLogger.debug(tag, "ACTION_APPLICATION_RESTRICTIONS_CHANGED");
            RestrictionsHelper restrictionsHelper = new RestrictionsHelper(context);
            restrictionsHelper.loadRestrictions();
        }
    }
}
