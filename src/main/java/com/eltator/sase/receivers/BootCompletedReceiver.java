/*
 * Handles a system broadcast in three steps. It rotates the log on a background thread and
 * schedules the pruning and EIP update jobs that PeriodicJobService runs. Only for boot completion
 * does it open MainActivity, adding the start-profile action when pref_always_on is set.
 */
package com.eltator.sase.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltator.sase.SaseApplication;
import com.eltator.sase.activities.MainActivity;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.LogRotator;
import com.eltator.sase.utils.PreferenceStore;
import com.eltator.sase.utils.SaseJobScheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BootCompletedReceiver extends BroadcastReceiver {

    /**
     * Taken from the application in the constructor; onReceive reads pref_always_on through it.
     */
    PreferenceStore prefs;

    public BootCompletedReceiver() {
        prefs = SaseApplication.getPreferenceStore();
    }

    private static void rotateLog() {
        Context context = SaseApplication.getAppContext();
        LogRotator.rotateLog(context);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        AppLogger.debug("BootCompletedReceiver", "JobReceiver: Triggered");
        // A single-thread executor keeps log rotation off the receiver's main-thread call;
        // shutdown right after submit lets the queued task finish and then releases the thread.
        ExecutorService rotateExecutor = Executors.newSingleThreadExecutor();
        rotateExecutor.submit(() -> rotateLog());
        rotateExecutor.shutdown();
        // Job scheduling runs for every action this receiver gets, not only boot completion.
        SaseJobScheduler.schedulePruningJob(context);
        SaseJobScheduler.scheduleEipUpdateJob(context);
        String action = intent.getAction();
        if ((Intent.ACTION_BOOT_COMPLETED.equals(action))) {
            boolean isAlwaysOn = prefs.getBoolean("pref_always_on", false);

            AppLogger.debug("BootCompletedReceiver", "isAlwaysOn: "+isAlwaysOn);

            Intent i = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because the activity is started from a receiver context, not from
            // an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (isAlwaysOn) {
                i.setAction("com.verizon.trustedconnection.action.START_PROFILE");
            }
            context.startActivity(i);
        }
    }
}
