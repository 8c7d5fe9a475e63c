/*
 * Robolectric tests that walk the first launch. The splash screen prepares the device and, after a
 * delay, routes by which permissions are granted. The permission screen shows one row per
 * permission and its Proceed button saves the location. The policy screen stores the device MAC
 * and bundled CA certificates, then opens registration once the user agrees. Each test works on
 * the application and the PreferenceStore fetched in setUp, and reads started activities and
 * services from the shadow application's queues, where each getNext call consumes one entry.
 * grantWhatTheDeviceAsks changes the shadowed device state, so a screen built or resumed
 * afterwards sees everything granted.
 */
package com.eltator.sase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.ImageView;

import com.eltator.sase.SaseApplication;
import com.eltator.sase.services.MdmRestrictionService;
import com.eltator.sase.utils.PreferenceStore;
import com.verizon.trustedconnection.R;

import devicestubs.DeviceRunner;

import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.strongswan.android.logic.TrustedCertificateManager;

/**
 * The first run: the splash screen, granting the permissions and accepting the policy.
 */
@RunWith(DeviceRunner.class)
public class FirstRunTest {
    /**
     * Both fields are set again before each test; prefs is the store that the screens under test
     * read and write, so assertions on it show what a screen saved.
     */
    private Application app;
    private PreferenceStore prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The store comes from SaseApplication's static accessor rather than from app, so it is
        // the same object the activities use.
        prefs = SaseApplication.getPreferenceStore();
    }

    @Test
    public void splashPreparesTheDeviceThenRoutesByThePermissionsAfterTwoSeconds() {
        // Restrictions are set on the shadow RestrictionsManager before the splash is built, so
        // they are already in place when it starts.
        Bundle restrictions = new Bundle();
        restrictions.putString("enterprise_name", "Acme");
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // After setup the first-run flag is true, a private IP is stored and DefaultProfile.json
        // exists in the files directory; the first queued service start must be
        // MdmRestrictionService.
        assertTrue(prefs.getBoolean("pref_first_time", false));
        assertTrue(prefs.contains("private_ip"));
        assertTrue(new File(app.getFilesDir(), "DefaultProfile.json").exists());
        assertEquals(MdmRestrictionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Time is advanced in two steps: 1800 ms starts nothing and the next 200 ms starts the
        // permission screen, which pins the route to the 2000 ms mark rather than only checking
        // the outcome.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(PermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Second pass: with everything granted, a fresh splash leaves pref_first_time stored as
        // false (the default true would otherwise be returned), and 2 s later it routes to the
        // policy screen instead.
        grantWhatTheDeviceAsks();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertFalse(prefs.getBoolean("pref_first_time", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(PolicyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permissionRowsAskForWhatIsMissingAndProceedSavesTheLocation() {
        // pref_first_time is set so the permission screen behaves as on a first launch; on setup
        // it immediately asks to ignore battery optimizations, and the notification row shows a
        // cross because nothing is granted yet.
        prefs.put("pref_first_time", true);
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity screen = controller.get();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(R.drawable.ic_cross, iconOf(screen, R.id.ic_notification));

        // Everything is granted, GPS is enabled and given a last known location of 48.5, 2.25;
        // pause then resume makes the screen check again, turning rows to ticks and enabling
        // Proceed.
        grantWhatTheDeviceAsks();
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.5);
        here.setLongitude(2.25);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        controller.pause().resume();
        assertEquals(R.drawable.ic_tick, iconOf(screen, R.id.ic_notification));
        assertEquals(R.drawable.ic_tick, iconOf(screen, R.id.ic_white_power_optimization));
        assertTrue(screen.findViewById(R.id.btn_proceed).isEnabled());

        // Proceed stores the location as strings under "lat" and "LONG" (48.5 becomes "48.5"),
        // starts the policy screen and finishes itself.
        screen.findViewById(R.id.btn_proceed).performClick();
        assertEquals("48.5", prefs.getString("lat", ""));
        assertEquals("2.25", prefs.getString("LONG", ""));
        assertEquals(PolicyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void agreeingStoresTheAcceptanceAndCertificatesThenOpensRegistration() throws Exception {
        // Building the policy screen alone is enough to store a device MAC and load both bundled
        // CA PEM assets into the LOCAL store; each asset is parsed with the X.509
        // CertificateFactory and looked up by value among the stored certificates. Nothing is
        // started before the user agrees.
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        assertFalse(prefs.getString("pref_device_mac", "").isEmpty());
        Map<String, X509Certificate> local = TrustedCertificateManager.getInstance().load()
                .getCACertificates(TrustedCertificateManager.TrustedCertificateSource.LOCAL);
        for (String asset : new String[]{"certificate/versa_root.pem", "certificate/versa_intermediate.pem"}) {
            try (InputStream in = app.getAssets().open(asset)) {
                assertTrue(asset, local.containsValue(CertificateFactory.getInstance("X.509").generateCertificate(in)));
            }
        }
        assertNull(shadowOf(app).getNextStartedActivity());

        policy.findViewById(R.id.button_agree).performClick();
        // The acceptance is stored as the string "true" rather than a boolean, and registration
        // opens while the policy screen finishes.
        assertEquals("true", prefs.getString("policy-accepted", ""));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(policy.isFinishing());
    }

    /** What the device's settings screens and permission dialog grant. */
    private void grantWhatTheDeviceAsks() {
        // Sets the three kinds of state the permission screen checks in these tests: the
        // battery-optimization exemption for this package, overlay drawing, and the notification
        // and fine location runtime permissions.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Returns the drawable resource id the row's ImageView was created from, so rows can be
     * compared with R.drawable.ic_tick or ic_cross; an id that is not an ImageView throws
     * ClassCastException.
     */
    private static int iconOf(PermissionActivity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
