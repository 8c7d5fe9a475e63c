package com.eltator.sase.utils;

import android.content.Context;
import android.text.TextUtils;

import app.connection.dao.EnterpriseDao;

/**
 * Managed (MDM) configuration, filled by RestrictionsHelper from the app restrictions. Empty until
 * restrictions are loaded or when the device is not managed.
 */
public class MdmConfig {
    static String enterpriseName;
    static String fqdn;
    static String user;
    static String deviceId;
    static boolean autoLogon;

    /**
     * Managed when the restrictions name an enterprise.
     */
    public static boolean isMdmEnabled() {
        return !TextUtils.isEmpty(enterpriseName);
    }

    public static String getMdmEnterpriseName() {
        return enterpriseName;
    }

    public static String getMdmFqdn() {
        return fqdn;
    }

    public static String getMdmUser() {
        return user;
    }

    /**
     * Device id set by the MDM; null when none, so Retrofit leaves the device_id query out.
     */
    public static String getMdmDeviceId() {
        return deviceId;
    }

    /**
     * True when auto logon is asked for and the managed enterprise is not registered yet.
     */
    public static boolean isAutoLogonEnabled(Context context) {
        return autoLogon && isMdmEnabled() && !TextUtils.isEmpty(fqdn) && !TextUtils.isEmpty(user)
                && !new EnterpriseDao(context).isEnterpriseName(enterpriseName);
    }

    /**
     * True when the values equal the managed enterprise, user and server (ignoring case).
     */
    public static boolean matchesMdmConfig(String enterprise, String username, String serverUrl) {
        return isMdmEnabled() && enterpriseName.equalsIgnoreCase(enterprise)
                && user != null && user.equalsIgnoreCase(username)
                && fqdn != null && fqdn.equalsIgnoreCase(serverUrl);
    }
}
