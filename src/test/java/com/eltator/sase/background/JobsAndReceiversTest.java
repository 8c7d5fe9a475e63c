/*
 * Runs the jobs of PeriodicJobService by id, and the receivers and services the system drives, by
 * calling them directly. It then waits with idleUntil for the effect each one leaves in
 * preferences, the files folder, the VPN profile store, JobScheduler or the next started activity.
 * runJob is the shared entry: it first requires the job to be pending already, then builds a fresh
 * service and hands it JobParameters built by reflection for that id. Most checks poll, because
 * the work finishes after onStartJob or onReceive returns.
 */
package com.eltator.sase.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.dorroria.data.vpnprofile.VpnProfile;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.activities.MainActivity;
import com.eltator.sase.receivers.BootCompletedReceiver;
import com.eltator.sase.receivers.DeviceShutdownReceiver;
import com.eltator.sase.services.MdmRestrictionService;
import com.eltator.sase.services.PeriodicJobService;
import com.eltator.sase.utils.MdmConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

import receivers.GpsLocationReceiver;

/**
 * The periodic jobs of PeriodicJobService and the receivers the system drives (boot, shutdown,
 * location providers, managed restrictions).
 */
public class JobsAndReceiversTest extends BackgroundTestBase {

    private PeriodicJobService runJob(int id) throws Exception {
        // A failure here means nothing scheduled this id before the test, not that the job itself
        // misbehaved.
        assertNotNull("job " + id + " not scheduled", app.getSystemService(JobScheduler.class).getPendingJob(id));
        PeriodicJobService service = Robolectric.buildService(PeriodicJobService.class).create().get();
        // The job is not awaited here; callers poll for its effects and, where it matters, for
        // jobFinished.
        service.onStartJob(jobParameters(id));
        return service;
    }

    @Test
    public void pruningJobClearsExpiryWarningAndStaleProfiles() throws Exception {
        // Acme lists gateway west with uuid ending ...0001, so the profile with that uuid is still
        // referenced while the random one is not.
        saveEnterprise("{}");
        // A pending password-expiry warning for Acme, which the job is expected to clear.
        prefs.put("pref_password_expiry_enterprise", "Acme");
        for (String uuid : new String[]{"7d8a3c2e-0000-4000-8000-000000000001", UUID.randomUUID().toString()}) {
            VpnProfile profile = new VpnProfile();
            profile.setUuid(UUID.fromString(uuid));
            profile.setName("p-" + uuid);
            SaseApplication.getVpnManager().saveProfile(profile);
        }
        PeriodicJobService job = runJob(436);
        assertTrue(idleUntil(() -> !prefs.contains("pref_password_expiry_enterprise"), 5000));
        assertTrue("job not finished", idleUntil(() -> shadowOf(job).getIsJobFinished(), 5000));
        // The result of this wait is not asserted; if it times out, the check on the remaining
        // uuid below reports the failure.
        idleUntil(() -> SaseApplication.getVpnManager().getAllProfiles().size() == 1, 5000);
        assertEquals("7d8a3c2e-0000-4000-8000-000000000001",
                SaseApplication.getVpnManager().getAllProfiles().get(0).getUuid().toString());
    }

    @Test
    public void eipJobRefreshesTheLocalProfileBehindTheLicenceCheck() throws Exception {
        File profile = new File(app.getFilesDir(), "DefaultProfile.json");
        // Job 527 writes DefaultProfile.json, and the test waits up to 5 s for the file to appear.
        runJob(527);
        assertTrue(idleUntil(profile::exists, 5000));
        // The posture SDK refuses the placeholder passkey, so the profile stays empty.
        assertEquals("{}", Files.readString(profile.toPath()).trim());
    }

    @Test
    public void logJobRotatesAndKeepsFiveArchives() throws Exception {
        File dir = app.getFilesDir();
        // Fills archive slots log1 to log5, each with a gzip of its own "old-N" text, so the shift
        // after rotation can be traced.
        for (int i = 1; i <= 5; i++) {
            try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dir, "versa_sase_app.log" + i + ".gz")))) {
                out.write(("old-" + i).getBytes());
            }
        }
        File charon = new File(dir, "charon.log");
        // A 2 MiB charon.log of zeros (2 × 1024 × 1024 = 2,097,152 bytes) is the live log to
        // rotate.
        Files.write(charon.toPath(), new byte[2 * 1024 * 1024]);
        runJob(395);
        assertTrue(idleUntil(() -> !charon.exists(), 10000));
        // There are still five archives after rotation: the new log1 was added and the oldest was
        // dropped.
        assertEquals(5, dir.list((d, name) -> name.endsWith(".gz")).length);
        // The app's own log lines go to charon.log too.
        assertTrue(gunzip(new File(dir, "versa_sase_app.log1.gz")).length >= 2 * 1024 * 1024);
        // Each archive moved up one slot: the old log1 is now log2, the old log4 is now log5, and
        // the old log5 is gone.
        assertEquals("old-1", new String(gunzip(new File(dir, "versa_sase_app.log2.gz"))));
        assertEquals("old-4", new String(gunzip(new File(dir, "versa_sase_app.log5.gz"))));
    }

    @Test
    public void bootSchedulesJobsAndStartsAlwaysOnProfile() {
        // With always-on set, boot is expected to bring up the VPN profile through MainActivity.
        prefs.put("pref_always_on", true);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Cancelling every job first shows that the receiver itself schedules jobs 436 and 527.
        scheduler.cancelAll();
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(scheduler.getPendingJob(436));
        assertNotNull(scheduler.getPendingJob(527));
        // Idles the main looper for up to 15 s until MainActivity is started with START_PROFILE.
        Intent main = awaitActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(PKG + ".action.START_PROFILE", main.getAction());
    }

    @Test
    public void shutdownWhileConnectedAsksForReconnect() {
        // Marks the VPN as connected at shutdown, so the receiver sets the reconnect flag for the
        // next start.
        prefs.put("pref_on_connection", true);
        new DeviceShutdownReceiver().onReceive(app, new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(prefs.getBoolean("pref_reconnect_on", false));
    }

    @Test
    public void providersChangedSavesTheLocation() {
        LocationManager lm = app.getSystemService(LocationManager.class);
        // The shadow LocationManager supplies an enabled GPS provider and a last known fix of
        // 48.5, 9.25.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(9.25);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        new GpsLocationReceiver().onReceive(app, new Intent("android.location.PROVIDERS_CHANGED"));
        // Latitude and longitude are stored as strings under "lat" and "LONG" and compared as the
        // text of the doubles.
        assertTrue(idleUntil(() -> "48.5".equals(prefs.getString("lat", ""))
                && "9.25".equals(prefs.getString("LONG", "")), 5000));
    }

    @Test
    public void restrictionsChangeReloadsMdmConfig() {
        // The service is started before the restrictions change, so it is running when the
        // broadcast is sent.
        Robolectric.buildService(MdmRestrictionService.class).create().startCommand(0, 1);
        Bundle restrictions = new Bundle();
        restrictions.putString("enterprise_name", "Acme");
        restrictions.putString("server_url", "localhost:8443");
        restrictions.putString("username", "alice");
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // The result of this wait is not asserted; the checks below report a timeout.
        idleUntil(MdmConfig::isMdmEnabled, 2000);
        assertEquals("Acme", MdmConfig.getMdmEnterpriseName());
        assertTrue(MdmConfig.matchesMdmConfig("Acme", "alice", "localhost:8443"));
        // The bundle sets no auto-logon restriction, so auto-logon is expected to be off.
        assertFalse(MdmConfig.isAutoLogonEnabled(app));
    }

    private static byte[] gunzip(File file) throws IOException {
        // Reads a whole archive into memory; the archives here are at most a few MiB.
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file.toPath()))) {
            return in.readAllBytes();
        }
    }
}
