/*
 * Runs scheduled jobs by id on a background thread. Job 436 clears the stored password-expiry
 * enterprise name and removes stale VPN profiles, 395 rotates the log, and 527 refreshes EIP
 * profile data; any other id does no work. Each run ends with jobFinished, without asking for a
 * reschedule.
 */
package com.eltator.sase.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import com.eltator.sase.SaseApplication;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.EipProfileHelper;
import com.eltator.sase.utils.LogRotator;
import com.eltator.sase.utils.PasswordExpiryUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

import app.connection.dao.VpnProfileDao;

public class PeriodicJobService  extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        AppLogger.debug("PeriodicJobService", "Job Service started: "+params.getJobId());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> runJob(params));
        executor.shutdown();
        // Returning true tells JobScheduler the work continues on another thread, so the job stays
        // active until runJob calls jobFinished.
        return true;
    }

    private void runJob(JobParameters params) {

        if (params.getJobId() == 436) {
            AppLogger.debug("PeriodicJobService", "DAILY_PRUNING_JOB_ID");
            AppLogger.debug("PeriodicJobService", "Clear Password Expiry Enterprise Name");
            PasswordExpiryUtils.clearEnterpriseName();
            AppLogger.debug("PeriodicJobService", "Remove Unused VpnProfile");
            new VpnProfileDao(getApplicationContext()).removeStaleProfiles();
        }
        else if (params.getJobId() == 395) {
            AppLogger.debug("PeriodicJobService", "EXPORT_LOG_JOB_ID : RotateLog");

            Context context = SaseApplication.getAppContext();
            LogRotator.rotateLog(context);

        }
        else if (params.getJobId() == 527) {
            AppLogger.debug("PeriodicJobService", "Update EIP data");

            EipProfileHelper helper = new EipProfileHelper();
            helper.initClient(getApplicationContext());
            try {
                // A JSONException is only printed; the job still finishes normally below.
                helper.ensureDefaultProfile(null);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Reached for every id, including unknown ones, so the job is released even when no branch
        // matched.
        jobFinished(params, false);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AppLogger.debug("PeriodicJobService", "onStopJob");
        return true; // true means job will be rescheduled
    }
}
