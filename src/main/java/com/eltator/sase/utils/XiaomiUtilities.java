/*
 * Reads device-specific state for the app: a hidden system property through reflection, an app-op
 * mode for this app, and a device-type flag cached in preferences. It also builds a
 * permission-editor intent carrying this app's uid and package name.
 */
package com.eltator.sase.utils;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;

import com.eltator.sase.SaseApplication;

import java.lang.reflect.Method;

public class XiaomiUtilities {

    public Context context;

    /**
     * Both fields come from the application at construction, so every method works on the
     * application context.
     */
    protected PreferenceStore preferences;

    public XiaomiUtilities() {

        context = SaseApplication.getAppContext();
        preferences = SaseApplication.getPreferenceStore();
    }


    public Intent buildMiuiPermissionIntent() {

        Intent i = new Intent("miui.intent.action.APP_PERM_EDITOR");
        i.putExtra("extra_package_uid", android.os.Process.myUid());
        i.putExtra("extra_pkgname", context.getPackageName());

        return i;
    }

    @SuppressLint("PrivateApi")
    public String getSystemProperty(String propName) {

        String line;
        try {
            // SystemProperties is not public API, so it is reached by reflection; any failure,
            // including a missing class or method, returns null.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            line = (String) get.invoke(null, propName);

        } catch (Exception ignored) {

            return null;
        }
        return line;
    }

    public boolean isOpAllowed(int op) {

        boolean isAllowed = true;
        try {

            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

            Class<?> appOpsManagerClass = AppOpsManager.class;

            // Only MODE_ALLOWED counts as allowed; if the reflective call fails, the error is
            // logged and the op is reported as allowed.
            Method checkOp = appOpsManagerClass.getMethod("checkOpNoThrow", int.class, int.class, String.class);

            int result = (int) checkOp.invoke(appOpsManager, op, Process.myUid(), context.getPackageName());

            if (result != AppOpsManager.MODE_ALLOWED) {

                isAllowed = false;
            }

        } catch (Exception e) {

            AppLogger.errorAtLevel2("XiaomiUtilities", e.getMessage());

        }
        return isAllowed;
    }

    public boolean isMiui() {

        // The answer is cached in preferences after the first check, so the property is read only
        // while the key is absent; a null or empty property means false.
        if (preferences.contains("pref_is_miui"))
            return preferences.getBoolean("pref_is_miui", false);

        boolean isMiui = !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));

        preferences.put("pref_is_miui", isMiui);

        return isMiui;
    }
}
