/*
 * Registers three recurring background jobs with the Android JobScheduler, each aimed at the same
 * PeriodicJobService. They differ only in job ID and repeat interval, so the ID is what tells them
 * apart when they run. Every method logs, builds a JobInfo needing any network, no idle state and
 * no charging, marks it persisted and schedules it at once.
 */
package com.eltator.sase.utils;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.eltator.sase.services.PeriodicJobService;

import java.util.concurrent.TimeUnit;

public class SaseJobScheduler {

    /**
     * Runs every 12 hours under job ID 527; calling it again replaces any job already scheduled
     * with that ID instead of adding a second one.
     */
    public static void scheduleEipUpdateJob(Context context) {
        AppLogger.debug("SaseJobScheduler", "startDailyEIPUpdateJob, Schedule job");
        ComponentName componentName = new ComponentName(context, PeriodicJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(527, componentName);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // Define specific requirements
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
        // Schedule for persistence across reboots
        builder.setPersisted(true);
        // Set a periodic interval (12 hour = 720 minutes)
        builder.setPeriodic(TimeUnit.HOURS.toMillis(12));
        // Get the JobScheduler instance
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        // Schedule the job
        jobScheduler.schedule(builder.build());
    }

    public static void schedulePruningJob(Context context) {
        AppLogger.debug("SaseJobScheduler", "StartDailyPruningJob, Schedule job");
        ComponentName componentName = new ComponentName(context, PeriodicJobService.class);

        // Job ID 436 must stay distinct from 527 and 395, or scheduling one job would replace
        // another.
        JobInfo.Builder builder = new JobInfo.Builder(436, componentName);
        // Define specific requirements
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
        builder.setPersisted(true); // Schedule for persistence across reboots
        // Set a periodic interval (23 hour = 1380 minutes)
        builder.setPeriodic(TimeUnit.HOURS.toMillis(23));
        // getSystemService returns null if the service is unavailable, in which case the schedule
        // call would throw.
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
    }
    public static void scheduleExportLogJob(Context context) {
        AppLogger.debug("SaseJobScheduler", "startExportLogJob");
        ComponentName componentName = new ComponentName(context, PeriodicJobService.class);
        // Job ID 395 with a 15 minute period; 15 minutes is the shortest period JobScheduler
        // allows, so a smaller value would be raised to it.
        JobInfo.Builder builder = new JobInfo.Builder(395, componentName);
        // Define specific requirements
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
        builder.setPersisted(true); // Schedule for persistence across reboots
        // Set a periodic interval (15 min)
        builder.setPeriodic(TimeUnit.MINUTES.toMillis(15));
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
        // Logged after schedule returns; the schedule result is ignored, so this line appears even
        // if the system rejected the job.
        AppLogger.debug("SaseJobScheduler", "startExportLogJob: Started");
    }
}
