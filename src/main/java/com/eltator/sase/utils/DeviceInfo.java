package com.eltator.sase.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.ArrayList;

/**
 * Device facts for the posture profile and the exported logs.
 */
public class DeviceInfo {

    /**
     * True when the device has a fingerprint, face or iris sensor.
     */
    public static boolean isBiometricSupported(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
                || pm.hasSystemFeature(PackageManager.FEATURE_FACE)
                || pm.hasSystemFeature(PackageManager.FEATURE_IRIS);
    }

    /**
     * One "Name: value" line per fact, written to DeviceInfo.txt in the log export.
     */
    public static ArrayList<String> getDeviceInfo(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        ArrayList<String> info = new ArrayList<>();
        info.add("Manufacturer: " + Build.MANUFACTURER);
        info.add("Model: " + Build.MODEL);
        info.add("Device: " + Build.DEVICE);
        info.add("Android version: " + Build.VERSION.RELEASE);
        info.add("SDK: " + Build.VERSION.SDK_INT);
        info.add("Build: " + Build.DISPLAY);
        info.add("ABIs: " + String.join(",", Build.SUPPORTED_ABIS));
        info.add("Screen: " + metrics.widthPixels + "x" + metrics.heightPixels + " @" + metrics.densityDpi + "dpi");
        info.add("Tablet: " + GeneralUtils.isTablet(activity));
        info.add("Client version: 7.5.16");
        return info;
    }
}
