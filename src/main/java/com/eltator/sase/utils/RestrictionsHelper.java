package com.eltator.sase.utils;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

/**
 * Reads the managed app restrictions from the RestrictionsManager into MdmConfig. Keys:
 * enterprise_name, server_url, username, device_id, auto_logon.
 */
public class RestrictionsHelper {
    private final Context context;

    public RestrictionsHelper(Context context) {
        this.context = context;
    }

    /**
     * Replaces the MdmConfig values with the current restrictions; true when the device is managed.
     */
    public boolean loadRestrictions() {
        RestrictionsManager manager = context.getSystemService(RestrictionsManager.class);
        Bundle bundle = manager == null ? null : manager.getApplicationRestrictions();
        if (bundle == null) {
            bundle = new Bundle();
        }
        MdmConfig.enterpriseName = bundle.getString("enterprise_name");
        MdmConfig.fqdn = bundle.getString("server_url");
        MdmConfig.user = bundle.getString("username");
        MdmConfig.deviceId = bundle.getString("device_id");
        MdmConfig.autoLogon = bundle.getBoolean("auto_logon", false);
        AppLogger.debug("RestrictionsHelper", "MDM enabled: " + MdmConfig.isMdmEnabled());
        return MdmConfig.isMdmEnabled();
    }
}
