/*
 * When location providers change, waits two seconds on a new timer thread and then saves the
 * device location to preferences. The timer is cancelled after its single run so that its thread
 * ends; broadcasts with other actions are only logged.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.eltator.sase.utils.GeneralUtils;

import java.util.Timer;
import java.util.TimerTask;

public class GpsLocationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String TAG = "GpsLocationReceiver";
        Log.d(TAG, "Location Receiver");
        if (intent.getAction().equals("android.location.PROVIDERS_CHANGED")) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "Location Changed");
                    GeneralUtils.saveLocationToPrefs(context);
                    // Cancelling from inside the one-shot task lets the timer's background thread
                    // exit instead of idling.
                    timer.cancel();
                }
            }, 2000);
        }
    }
}
