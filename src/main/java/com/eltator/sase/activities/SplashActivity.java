/*
 * Serves as the launch screen. It prepares a default profile through EipProfileHelper, records the
 * local IP address and a first-launch flag in shared preferences, and starts MdmRestrictionService
 * when restrictions load and that service is not already running. Two seconds later it checks
 * battery-optimization exemption, overlay permission, a background-overlay operation check, exact
 * alarms and notifications. It opens PolicyActivity if all pass or PermissionActivity if any
 * fails, and finishes itself either way. onDestroy cancels a navigation still pending and clears
 * the SessionManager session.
 */
package com.eltator.sase.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.verizon.trustedconnection.R;
import com.eltator.sase.services.MdmRestrictionService;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.EipProfileHelper;
import com.eltator.sase.utils.NetworkUtils;
import com.eltator.sase.utils.RestrictionsHelper;
import com.eltator.sase.utils.XiaomiUtilities;

import app.databinding.ActivitySplashBinding;

import sdk.SessionManager;

import org.json.JSONException;

public class SplashActivity extends BaseActivity {
    private static final String TAG = "SplashActivity";
    EipProfileHelper profileSyncer;
    Context context;

    ActivitySplashBinding binding;

    XiaomiUtilities permissionChecker;

    /**
     * Held in a field so the same Runnable instance can be removed from navigationHandler in
     * onDestroy.
     */
    Runnable navigationTask = this::navigateAfterPermissionCheck;

    private final Handler navigationHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        AppLogger.debug(TAG, "Application started");
        context = this;
        binding = ActivitySplashBinding.inflate(getLayoutInflater());

        permissionChecker = new XiaomiUtilities();
        permissionChecker.isMiui();
        profileSyncer = new EipProfileHelper();
        profileSyncer.initClient(context);
        try {
            // A JSONException from ensureDefaultProfile is only logged, so startup still goes on
            // to navigation.
            profileSyncer.ensureDefaultProfile(null);
        } catch (JSONException e) {
            AppLogger.error(TAG, e.getMessage());
        }

        int msb = NetworkUtils.getNetworkTypeId(context);
        String myPrivateIP = GeneralUtils.getLocalIpAddress(msb);
        sharedPreferencesManager.put("private_ip", myPrivateIP);
        // Stores true only when the key is absent: on the first launch contains returns false and
        // true is saved; from then on the key exists and false is saved.
        sharedPreferencesManager.put("pref_first_time", !sharedPreferencesManager.contains("pref_first_time"));

        RestrictionsHelper restrictionsHelper = new RestrictionsHelper(context);
        // The service is started only when loadRestrictions returns true and isServiceRunning
        // reports it is not already running.
        if (restrictionsHelper.loadRestrictions()) {
            if (!new GeneralUtils(context).isServiceRunning(MdmRestrictionService.class)) {
                Intent intent = new Intent(getBaseContext(), MdmRestrictionService.class);
                startService(intent);
            }
        }
        // Runs navigateAfterPermissionCheck on the main thread after 2000 ms; onDestroy removes
        // it, so a splash closed earlier does not open another screen.
        navigationHandler.postDelayed(navigationTask, 2000); // Handler to delay for 2 seconds

    }

    public void navigateToPolicy() {
        // Location is saved before PolicyActivity starts; finish drops the splash from the back
        // stack.
        GeneralUtils.saveLocationToPrefs(context);
        startActivity(new Intent(this, PolicyActivity.class));
        finish();
    }

    /**
     * Check if the POST_NOTIFICATIONS permission is granted.
     *
     * @return True if the permission is granted, false otherwise.
     */
    public boolean hasNotificationPermission() {
        // For Android 13 (Tiramisu) and above, check if POST_NOTIFICATIONS permission is granted
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }


    private void navigateAfterPermissionCheck() {
        // Any failed check sends the user to PermissionActivity; both paths finish the splash.
        if (checkPermissions() ) {
            navigateToPolicy();
        } else {
            startActivity(new Intent(this, PermissionActivity.class));
            finish();
        }
    }

    private boolean checkPermissions() {
        // The log evaluates the first four checks itself, so they run once here and again below;
        // the notification check is not logged.
        AppLogger.debugAtLevel2(TAG, "checkPowerWhitelist: " + isPowerWhitelisted()
        +" && canDrawOverlays: " + Settings.canDrawOverlays(this)
        +" && canDrawOverlaysInBackgroundForXiaomi: " + isCanDrawOverlaysInBackgroundForXiaomi()
        +" && checkAlarmReminder: " + canScheduleExactAlarms());
        // Evaluation stops at the first false check, and all five must be true for the policy
        // screen to open.
        return
                isPowerWhitelisted()
                        && Settings.canDrawOverlays(this)
                        && isCanDrawOverlaysInBackgroundForXiaomi()
                        && canScheduleExactAlarms()&& hasNotificationPermission();
    }

    private boolean isCanDrawOverlaysInBackgroundForXiaomi() {
        // When isMiui() is false this check passes by default; otherwise isOpAllowed decides,
        // using the op code shown.
        if (!permissionChecker.isMiui()) {
            return true;
        } else {
            return permissionChecker.isOpAllowed(10021);
        }

    }

    private boolean canScheduleExactAlarms() {
        // Exact-alarm permission is checked only on API 33 and above when a fresh checker reports
        // isMiui() true; every other device returns true.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && new XiaomiUtilities().isMiui()) {
            AlarmManager alarmManager =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            AppLogger.debugAtLevel2(TAG, "SCHEDULE_EXACT_ALARM: " + alarmManager.canScheduleExactAlarms());
            return alarmManager.canScheduleExactAlarms();
        } else {
            return true;
        }
    }

    private boolean isPowerWhitelisted() {
        // The battery optimization check is skipped on MIUI
        if (permissionChecker.isMiui()) {
            return true;
        } else {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // True when this app's own package is exempt from battery optimizations.
            return powerManager.isIgnoringBatteryOptimizations(getPackageName());
        }

    }

    @Override
    protected void onDestroy() {
        navigationHandler.removeCallbacks(navigationTask);
        SessionManager.getInstance().clearSession();
        super.onDestroy();
    }


}
