/*
 * Runs the two auto-disconnect workers through a real WorkManager instance and checks what each
 * one leaves behind: a posted notification, or an activity intent followed by a notification.
 * Before each test, WorkManager is re-initialised with an executor that runs work on the calling
 * thread, and the preference, enterprise and connection state is seeded. The run helper enqueues
 * one request, polls its WorkInfo until the work finishes, and requires SUCCEEDED. The shownTitle
 * helper requires exactly one posted notification and returns its title.
 */
package com.eltator.sase.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.eltator.sase.utils.AutoDisconnectAlertWorker;
import com.eltator.sase.utils.AutoDisconnectWorker;
import com.verizon.trustedconnection.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;

/**
 * The auto-disconnect workers, run through WorkManager as the host runs them.
 */
public class WorkersTest extends BackgroundTestBase {

    @Before
    public void initWorkManager() {
        // Library manifests are not merged here, so WorkManager is initialised as the host would,
        // in the app's process (Robolectric names it apart from the package).
        WorkManagerImpl.setDelegate(null);
        // Runnable::run makes enqueued work execute synchronously on whichever thread hands it to
        // the executor.
        WorkManager.initialize(app, new Configuration.Builder().setExecutor(Runnable::run)
                .setDefaultProcessName(Application.getProcessName()).build());
        prefs.put("pref_on_connection", true);
        saveEnterprise("{}");
        saveConnection(false, null);
    }

    private void run(Class<? extends ListenableWorker> worker) {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(worker);
        WorkManager wm = WorkManager.getInstance(app);
        wm.enqueue(request);
        // A one-element array lets the polling lambda store the latest WorkInfo for the assertion
        // after the loop.
        WorkInfo[] info = {null};
        idleUntil(() -> {
            try {
                // The future's checked exceptions are rethrown as AssertionError, so a failed
                // lookup fails the test instead of being swallowed by the lambda.
                info[0] = wm.getWorkInfoById(request.getId()).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return info[0] != null && info[0].getState().isFinished();
        }, 10000);
        // The null check turns a timeout with no WorkInfo into "expected SUCCEEDED but was null"
        // rather than a NullPointerException.
        assertEquals(WorkInfo.State.SUCCEEDED, info[0] == null ? null : info[0].getState());
    }

    private String shownTitle() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Requiring exactly one notification keeps get(0) from silently picking an unrelated one.
        assertEquals(1, shadowOf(nm).size());
        return shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void alertWarnsWhileConnected() {
        run(AutoDisconnectAlertWorker.class);
        assertEquals(app.getString(R.string.attention), shownTitle());
    }

    @Test
    public void disconnectTearsDownTheTunnelAndTellsTheUser() {
        run(AutoDisconnectWorker.class);
        Intent main = awaitActivity();
        assertEquals(PKG + ".action.AUTO_DISCONNECT", main.getAction());
        assertEquals("7d8a3c2e-0000-4000-8000-000000000001", main.getStringExtra(PKG + ".VPN_PROFILE_ID"));
        // Advances the main looper's clock by two seconds so that delayed posts run before the
        // notification is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(app.getString(R.string.vpn_disconnected), shownTitle());
    }
}
