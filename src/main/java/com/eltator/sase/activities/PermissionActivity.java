/*
 * Shows a checklist of permissions (battery-optimization exemption, drawing over other apps,
 * starting activities from the background, exact alarms, notifications, storage, fine location),
 * marks each row with a tick or cross, and opens the matching system prompt when a row is tapped.
 * onCreate picks which rows are visible for the device and SDK level. onResume reloads the stored
 * denial flags and either runs the first-time request chain or enables the proceed button only
 * when allPermissionsGranted holds. Results come back through onActivityResult and
 * onRequestPermissionsResult, which update icons and record denials in shared preferences.
 * Proceeding stores the last known location, then either goes back or opens PolicyActivity.
 */
package com.eltator.sase.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import app.databinding.PermissionsBinding;
import dialogs.MessageDialog;

import com.verizon.trustedconnection.R;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.LocationTracker;
import com.eltator.sase.utils.XiaomiUtilities;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends BaseActivity {
    private static final String TAG = "PermissionActivity";
    /**
     * Request codes route each result back to onActivityResult or onRequestPermissionsResult,
     * which dispatch by equality. They must stay distinct from each other and from
     * REQUEST_CODE_LOCATION (124).
     */
    private static final int REQUEST_CODE_BATTERY = 1;
    private static final int REQUEST_CODE_OVERLAY = 2;
    private static final int REQUEST_CODE_PERMISSION_SETTINGS = 3;
    private static final int REQUEST_CODE_EXACT_ALARM = 10;
    private static final int REQUEST_CODE_STORAGE = 101;
    private static final int REQUEST_CODE_FINE_LOCATION = 102;
    private static final int REQUEST_CODE_NOTIFICATION = 110;
    // MIUI app-op for starting activities while running in the background
    private static final int OP_BACKGROUND_START_ACTIVITY = 10021;

    /**
     * context and activity both point to this instance once onCreate has run. Anonymous listeners
     * use them where `this` would mean the listener itself.
     */
    private Context context;
    private Activity activity;
    private PermissionsBinding binding;
    /**
     * Created in onCreate. Every check that calls isMiui() depends on it, so those checks must not
     * run before onCreate.
     */
    XiaomiUtilities permissionHelper;
    private final int REQUEST_CODE_LOCATION = 124;
    /**
     * These flags mirror the preference keys pref_write_storage_denied, pref_location_denied and
     * pref_notification_denied. onResume and onRequestPermissionsResult reload them from
     * preferences before use, so the preferences hold the real state.
     */
    private boolean storageDenied = false;
    private boolean locationDenied = false;
    private boolean notificationDenied = false;
    /**
     * Holds the latest dialog from showBackgroundPermissionDialog. Each call replaces it.
     */
    AlertDialog permissionDialog;
    /**
     * Set to true in onResume when the launching intent carries a non-empty
     * "always_connected_permission" extra. saveLocationAndContinue reads it to choose between
     * going back and opening PolicyActivity.
     */
    private boolean alwaysConnected = false;
    /**
     * Last fix from LocationTracker. It keeps its previous value when the tracker reports no
     * location available.
     */
    Location location;
    /**
     * Filled in onCreate with the permissions, among those for the rows shown, that are not yet
     * granted.
     */
    List<String> permissionsToRequest;


    /**
     * When isMiui() is false, hasBackgroundOverlayPermission returns true, so tapping this row
     * does nothing.
     */
    private void onBackgroundPermissionClick(View v) {
        if (!hasBackgroundOverlayPermission()) {
            showBackgroundPermissionDialog();
        }
    }

    /**
     * Asks permissionHelper for a device-specific permission screen. If starting it throws, falls
     * back to the standard app-details screen. Both use REQUEST_CODE_PERMISSION_SETTINGS, so
     * onActivityResult handles the return the same way. When the helper returns null, nothing is
     * launched.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        final Intent intent = permissionHelper.buildMiuiPermissionIntent();
        if (intent != null) {
            try {
                startActivityForResult(intent, REQUEST_CODE_PERMISSION_SETTINGS);
            } catch (Exception e) {
                try {
                    Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    settingsIntent.setData(Uri.parse(String.format("package:%s", context.getPackageName())));
                    startActivityForResult(settingsIntent, REQUEST_CODE_PERMISSION_SETTINGS);
                } catch (Exception error) {
                    AppLogger.errorAtLevel2(TAG, error.getMessage());
                }
            }
        }
    }

    /**
     * Recomputes every icon from the current grant state rather than from the last result, so
     * calling it after any change brings the whole list in line.
     */
    private void updatePermissionIcons() {
        int sdk = Build.VERSION.SDK_INT;
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            binding.writeExternalStorageIcon.setImageResource(R.drawable.ic_tick);
        } else {
            binding.writeExternalStorageIcon.setImageResource(R.drawable.ic_cross);
        }
        if (hasLocationPermission()) {
            binding.locationIcon.setImageResource(R.drawable.ic_tick);
        } else {
            binding.locationIcon.setImageResource(R.drawable.ic_cross);
        }
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            binding.notificationIcon.setImageResource(R.drawable.ic_tick);
        } else {
            binding.notificationIcon.setImageResource(R.drawable.ic_cross);
        }
        if (isBatteryUnrestricted()) {
            binding.whitePowerOptimizationIcon.setImageResource(R.drawable.ic_tick);
        } else {
            binding.whitePowerOptimizationIcon.setImageResource(R.drawable.ic_cross);
        }
        if (hasOverlayPermission()) {
            binding.drawOverOtherAppsIcon.setImageResource(R.drawable.ic_tick);
        } else {
            binding.drawOverOtherAppsIcon.setImageResource(R.drawable.ic_cross);
        }
        if (hasBackgroundOverlayPermission()) {
            binding.drawOverOtherAppsInBackgroundIcon.setImageResource(R.drawable.ic_tick);
        } else {
            binding.drawOverOtherAppsInBackgroundIcon.setImageResource(R.drawable.ic_cross);
        }
        // The alarm icon needs both API 33 or higher and hasExactAlarmPermission. Below API 33 it
        // shows a cross even though hasExactAlarmPermission returns true there.
        if (sdk >= Build.VERSION_CODES.TIRAMISU && hasExactAlarmPermission()) {
            binding.alarmReminderIcon.setImageResource(R.drawable.ic_tick);
        } else {
            binding.alarmReminderIcon.setImageResource(R.drawable.ic_cross);
        }
    }

    /**
     * Requests only the first missing item, in the fixed order battery, overlay, background start,
     * exact alarm, notification. pref_first_time stays true until the notification step or
     * completion, so each return to onResume calls this again and moves to the next missing item.
     * Example: battery granted and overlay missing opens the overlay screen; after returning with
     * it granted, the next resume shows the background dialog. A declined step is requested again
     * on the next resume.
     */
    private void requestFirstTimePermissions() {
        if (!isBatteryUnrestricted()){
            startActivityForResult(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())), REQUEST_CODE_BATTERY);
        } else if (!hasOverlayPermission()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse(String.format("package:%s", context.getPackageName())));
            startActivityForResult(intent, REQUEST_CODE_OVERLAY);

        } else if (!hasBackgroundOverlayPermission()) {
            showBackgroundPermissionDialog();
        } else if (!hasExactAlarmPermission()) {
            requestExactAlarmPermission();
        } else if (!hasNotificationPermission()) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_NOTIFICATION);
            // The flag is cleared before the notification answer arrives, so the chain ends here
            // whatever the user chooses.
            sharedPreferencesManager.put("pref_first_time", false);
        } else {
            sharedPreferencesManager.put("pref_first_time", false);
            onAllPermissionsGranted();
        }
    }

    private void requestExactAlarmPermission() {
        startActivityForResult(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName())), REQUEST_CODE_EXACT_ALARM);
    }

    /**
     * Appends only when the permission is not granted. Duplicates are not filtered.
     */
    private void addIfNotGranted(List<String> permissionList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(permission);
        }
    }

    /**
     * Reached from requestFirstTimePermissions at the end of the chain, and from onResume when
     * allPermissionsGranted holds. It clears the first-time flag so later resumes skip the chain.
     */
    private void onAllPermissionsGranted() {
        AppLogger.debugAtLevel2(TAG, "ENTERED afterAllPermissionsProvided");
        sharedPreferencesManager.put("pref_first_time", false);

        //enable proceed button
        binding.proceedButton.setEnabled(true);
        binding.proceedButton.setOnClickListener(this::onContinueClick);
        updatePermissionIcons();
        AppLogger.debugAtLevel2(TAG, "LEAVES afterAllPermissionsProvided");
    }

    /**
     * Drawing over other apps is a special permission, granted on a settings screen rather than
     * through requestPermissions.
     */
    private boolean hasOverlayPermission() {
        return Settings.canDrawOverlays(this);

    }

    /**
     * When isMiui() is false this returns true. Otherwise it asks the helper whether the
     * background-start app-op is allowed.
     */
    private boolean hasBackgroundOverlayPermission() {
        if (permissionHelper.isMiui() && !permissionHelper.isOpAllowed(OP_BACKGROUND_START_ACTIVITY)) {
            AppLogger.debugAtLevel2(TAG, "Display over other apps while running in Background permission not granted");
            return false;
        }
        return true;
    }

    /**
     * Returns true unless the SDK is at least 33 and isMiui() is true. Only in that case does
     * AlarmManager.canScheduleExactAlarms decide. This uses a local helper instance, not the
     * field.
     */
    private boolean hasExactAlarmPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            XiaomiUtilities permissionHelper = new XiaomiUtilities();
            if (permissionHelper.isMiui()) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                AppLogger.debugAtLevel2(TAG, "SCHEDULE_EXACT_ALARM: " + alarmManager.canScheduleExactAlarms());
                return alarmManager.canScheduleExactAlarms();
            }
        }
        return true;
    }

    /**
     * Treated as unrestricted whenever isMiui() is true, which matches onCreate hiding the battery
     * row on those devices.
     */
    private boolean isBatteryUnrestricted() {
        if (permissionHelper.isMiui()) {
            return true;
        }
        final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * These five checks gate the proceed button, in the same order as the first-time chain.
     * Storage and location are not included, so proceed can be enabled while they are denied.
     */
    private boolean allPermissionsGranted() {
        return isBatteryUnrestricted()
                && hasOverlayPermission()
                && hasBackgroundOverlayPermission()
                && hasExactAlarmPermission()
                && hasNotificationPermission();
    }

    /**
     * Bound to the proceed button only by onAllPermissionsGranted.
     */
    private void onContinueClick(View v) {
        saveLocationAndContinue();
    }

    /**
     * Each row handler acts only when its check fails, so tapping a row that is already granted
     * does nothing.
     */
    private void onNotificationClick(View v) {
        if (!hasNotificationPermission()) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_NOTIFICATION);
        }
    }

    private void onAlarmClick(View v) {
        if (!hasExactAlarmPermission()) {
            requestExactAlarmPermission();
        }
    }

    private void onBatteryClick(View v) {
        if (!isBatteryUnrestricted()) {
            startActivityForResult(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())), REQUEST_CODE_BATTERY);
        }
    }

    private void onOverlayClick(View v) {
        if (!hasOverlayPermission()) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), REQUEST_CODE_OVERLAY);
        }
    }

    /**
     * Writes latitude and longitude as strings under "lat" and "LONG". Both keys are written even
     * without a fix, which overwrites earlier values with the initial empty values.
     */
    public void saveLocationAndContinue() {
        LocationTracker locationTracker = new LocationTracker(context);
        if (locationTracker.isLocationAvailable()) {
            location = locationTracker.getLocation();
        }
        String lat = "";
        String longitude = "";
        if (location != null) {
            lat = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        }
        AppLogger.debugAtLevel2(TAG, "Save and Update Location in Pref:: lat=" + lat + "\nlong=" + longitude);
        sharedPreferencesManager.put("lat", lat);
        sharedPreferencesManager.put("LONG", longitude);
        // finish() runs on both paths so this screen does not stay on the back stack.
        if(alwaysConnected) {
            this.onBackPressed();
        } else {
            this.startActivity(new Intent(this, PolicyActivity.class));
        }
        finish();
    }

    /**
     * The positive button opens the settings screen. The dismiss listener re-shows the dialog
     * while the permission is still missing, unless the activity is finishing, so the user cannot
     * leave it just by dismissing it.
     */
    public void showBackgroundPermissionDialog() {
        // This local shadows the field of the same name, so the lambda calls openAppSettings on
        // this instance.
        final PermissionActivity activity = this;
        permissionDialog = new AlertDialog.Builder(this.activity, R.style.AlertDialogTheme)
                .setTitle(R.string.permission_required)
                .setMessage(R.string.please_provide_overlay_in_background_permission)
                .setPositiveButton(R.string.app_settings, (dialog, which) -> {
                    activity.openAppSettings(dialog, which);
                })
                .create();
        permissionDialog.show();
        //checking with dismiss listener here
        permissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if(!hasBackgroundOverlayPermission()) {
                    //then show it again and again
                    if(!isFinishing()) {
                        permissionDialog.show();
                    }
                } else {
                    if(!isFinishing()) {
                        permissionDialog.dismiss();
                    }
                }
            }
        });
    }


    /**
     * The battery, overlay and background branches set a tick on return without checking. The
     * platform calls onResume after onActivityResult, and onResume runs updatePermissionIcons,
     * which resets every icon from the real state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_BATTERY) {
            binding.whitePowerOptimizationIcon.setImageResource(R.drawable.ic_tick);
        } else if (requestCode == REQUEST_CODE_OVERLAY) {
            binding.drawOverOtherAppsIcon.setImageResource(R.drawable.ic_tick);
        } else if (requestCode == REQUEST_CODE_PERMISSION_SETTINGS) {
            binding.drawOverOtherAppsInBackgroundIcon.setImageResource(R.drawable.ic_tick);
            // Dismissing fires the dismiss listener, which shows the dialog again if the
            // background permission is still missing.
            permissionDialog.dismiss();
        }   else if (requestCode == REQUEST_CODE_NOTIFICATION) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                binding.notificationIcon.setImageResource(R.drawable.ic_tick);
            }
        } else if (requestCode == REQUEST_CODE_EXACT_ALARM) {
            if (checkSelfPermission(Manifest.permission.SCHEDULE_EXACT_ALARM) == PackageManager.PERMISSION_GRANTED) {
                binding.alarmReminderIcon.setImageResource(R.drawable.ic_tick);
            } else {
                binding.alarmReminderIcon.setImageResource(R.drawable.ic_cross);
            }
        } else if (requestCode == REQUEST_CODE_STORAGE) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                binding.writeExternalStorageIcon.setImageResource(R.drawable.ic_tick);
            }
        } else if (requestCode == REQUEST_CODE_FINE_LOCATION) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                binding.locationIcon.setImageResource(R.drawable.ic_tick);
            }
        } else {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                binding.writeExternalStorageIcon.setImageResource(R.drawable.ic_tick);
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                binding.locationIcon.setImageResource(R.drawable.ic_tick);
            }
            // Only request codes not matched above are passed to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Binds the layout, creates the helper and hides the header's back and settings buttons. It
     * then chooses visible rows: when isMiui() is true, the background row is shown and the
     * battery row hidden. From API 30 (R) the storage row is hidden. From API 33 the notification
     * row is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        binding = PermissionsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        context = this;
        activity = this;
        permissionHelper = new XiaomiUtilities();
        permissionsToRequest = new ArrayList<>();
        binding.header.backButton.setVisibility(View.INVISIBLE);
        binding.header.settingsButton.setVisibility(View.INVISIBLE);

        //enabling only needed rows
        if (permissionHelper.isMiui()) {
            binding.drawOverOtherAppsInBackgroundRow.setVisibility(View.VISIBLE);
            binding.dividerOverlayInBackground.setVisibility(View.VISIBLE);

            binding.whitePowerOptimizationRow.setVisibility(View.GONE);
            binding.dividerWhitePowerOptimization.setVisibility(View.GONE);
            // The exact-alarm row is shown only when isMiui() is true and the SDK is at least 33,
            // the same case in which hasExactAlarmPermission actually checks anything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                binding.alarmReminderRow.setVisibility(View.VISIBLE);
                binding.alarmReminderView.setVisibility(View.VISIBLE);
                addIfNotGranted(permissionsToRequest, Manifest.permission.SCHEDULE_EXACT_ALARM);
            }
        } else {
            binding.alarmReminderRow.setVisibility(View.GONE);
            binding.alarmReminderView.setVisibility(View.GONE);
        }
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.R) {
            binding.writeExternalStorageRow.setVisibility(View.GONE);
            binding.storageAccessView.setVisibility(View.GONE);
        } else {
            addIfNotGranted(permissionsToRequest, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            binding.notificationRow.setVisibility(View.VISIBLE);
            binding.notificationAccessView.setVisibility(View.VISIBLE);
            addIfNotGranted(permissionsToRequest, Manifest.permission.POST_NOTIFICATIONS);
        } else {
            binding.notificationRow.setVisibility(View.GONE);
            binding.notificationAccessView.setVisibility(View.GONE);
        }
        addIfNotGranted(permissionsToRequest, Manifest.permission.ACCESS_FINE_LOCATION);
    }


    /**
     * Each block uses a two-step rule. shouldShowRequestPermissionRationale is false when the
     * system will not ask again. The first such denial only stores the flag, and later ones show a
     * MessageDialog. Example: notifications are denied with "don't ask again" and
     * pref_notification_denied is stored true; the next row tap is refused at once, the flag is
     * already true, and the dialog appears.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        storageDenied = sharedPreferencesManager.getBoolean("pref_write_storage_denied", false);
        locationDenied = sharedPreferencesManager.getBoolean("pref_location_denied", false);
        notificationDenied = sharedPreferencesManager.getBoolean("pref_notification_denied", false);

        //handle request code for write storage
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && (requestCode == REQUEST_CODE_STORAGE)
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (storageDenied) {
                MessageDialog messageDialog = new MessageDialog(activity);
                String msgString = this.getString(R.string.permission_required) + ": " + this.getString(R.string.write_external_storage);

                messageDialog.setMessage(msgString);
                messageDialog.show(getSupportFragmentManager(), "Dialog");
            } else {
                storageDenied = true;
                sharedPreferencesManager.put("pref_write_storage_denied", true);
            }
        }
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS) && (requestCode == REQUEST_CODE_NOTIFICATION)) {
            if (!hasNotificationPermission()) {
                if (notificationDenied) {
                    MessageDialog messageDialog = new MessageDialog(activity);
                    String msgString = this.getString(R.string.permission_required) + ": " + this.getString(R.string.notification);
                    messageDialog.setMessage(msgString);
                    messageDialog.show(getSupportFragmentManager(), "Dialog");
                } else {
                    notificationDenied = true;
                    sharedPreferencesManager.put("pref_notification_denied", true);
                }
            }
        }

        //handle request code for location
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) && (requestCode == REQUEST_CODE_FINE_LOCATION)) {
            if (!hasLocationPermission()) {
                if (locationDenied) {
                    MessageDialog messageDialog = new MessageDialog(activity);
                    String msgString = this.getString(R.string.permission_required) + ": " + this.getString(R.string.location);
                    messageDialog.setMessage(msgString);
                    messageDialog.show(getSupportFragmentManager(), "Dialog");
                } else {
                    locationDenied = true;
                    sharedPreferencesManager.put("pref_location_denied", true);
                }
            }
        }
        // REQUEST_CODE_LOCATION refreshes the storage and location icons directly instead of using
        // the two-step rule.
        if (requestCode == REQUEST_CODE_LOCATION) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                binding.writeExternalStorageIcon.setImageResource(R.drawable.ic_tick);
            }
            if (hasLocationPermission()) {
                binding.locationIcon.setImageResource(R.drawable.ic_tick);
            } else {
                binding.locationIcon.setImageResource(R.drawable.ic_cross);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs on every resume, including the return from a settings screen. It reloads the flags and
     * the first-time state, refreshes all icons, and attaches the row click listeners again.
     */
    @Override
    protected void onResume() {
        try {
            // The default is false, so the first-time chain runs only when true has been stored
            // for this key.
            boolean isFirstTime = sharedPreferencesManager.getBoolean("pref_first_time", false);
            storageDenied = sharedPreferencesManager.getBoolean("pref_write_storage_denied", false);
            locationDenied = sharedPreferencesManager.getBoolean("pref_location_denied", false);
            notificationDenied = sharedPreferencesManager.getBoolean("pref_notification_denied", false);
            Intent intent = this.getIntent();
            if (intent != null) {
                String alwaysconnectedpermissionmissing = intent.getStringExtra("always_connected_permission");
                // Any non-empty value for the extra switches on alwaysConnected. It is never
                // switched back off here.
                if (!TextUtils.isEmpty(alwaysconnectedpermissionmissing)) {
                    alwaysConnected = true;
                }
            }
            if (isFirstTime) {
                AppLogger.debugAtLevel2(TAG, "isFirstTime: true");
                requestFirstTimePermissions();
            } else {
                if (!allPermissionsGranted()) {
                    // The listener is cleared as well as the button disabled, so an earlier
                    // onContinueClick binding cannot fire.
                    binding.proceedButton.setEnabled(false);
                    binding.proceedButton.setOnClickListener(null);
                } else {
                    onAllPermissionsGranted();
                }
            }
            updatePermissionIcons();
            binding.writeExternalStorageRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
                    }
                }
            });

            binding.locationRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!hasLocationPermission()) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_FINE_LOCATION);
                    }
                }
            });
            binding.notificationRow.setOnClickListener(this::onNotificationClick);
            binding.alarmReminderRow.setOnClickListener(this::onAlarmClick);
            binding.whitePowerOptimizationRow.setOnClickListener(this::onBatteryClick);
            binding.drawOverOtherAppsRow.setOnClickListener(this::onOverlayClick);
            binding.drawOverOtherAppsInBackgroundRow.setOnClickListener(this::onBackgroundPermissionClick);

            // super.onResume is called only after all the setup above.
            super.onResume();
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Only fine location counts. Coarse location alone gives false.
     */
    public boolean hasLocationPermission() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Below API 33, notifications need no runtime grant, so this returns true. From API 33 it
     * returns true only when POST_NOTIFICATIONS is granted.
     */
    public boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }
}
