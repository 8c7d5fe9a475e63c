/*
 * Persists ConnectionInfo objects as JSON strings in the app's preference store and reads them
 * back by preference key, for example the default and the current connection. Reading tolerates
 * missing or unparsable entries by returning an empty object. getValidDefaultConnectionInfo
 * combines the stored default with the always-on enterprise from EnterpriseDao, and rebuilds and
 * saves it from that enterprise's top gateway when the enterprises differ. Context, application
 * and preference store are static fields, so all instances share whatever the last constructed one
 * assigned, and a DAO must be constructed before any method uses prefs.
 */
package app.connection.dao;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.models.entities.GroupedGateway;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.PreferenceStore;

import java.util.List;

/**
 * Data Object for ConnectionInfo Preferences
 */
public class ConnectionDao {

    /**
     * Static, so shared by all instances and overwritten by each constructor call, including the
     * one made inside getValidDefaultConnectionInfo.
     */
    static Context context;
    static SaseApplication application;
    static PreferenceStore prefs;

    public ConnectionDao(Context ctx) {
        context = ctx;
        application = SaseApplication.getInstance();
        prefs = SaseApplication.getPreferenceStore();
    }

    /**
     * Remove the given preference
     */
    public boolean removePreference(String key) {
        // Null or empty keys are rejected without touching the store and give false; any other key
        // gives true whether or not it existed.
        if (!TextUtils.isEmpty(key)) {
            prefs.remove(key);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Read the ConnectionInfo stored under the given preference key.
     * Returns an empty ConnectionInfo when the key is missing or cannot be parsed.
     *
     * @param key is the Preference Key
     */
    public ConnectionInfo getConnectionInfo(String key) {
        // Default result, so callers get a non-null empty object for a missing key, an empty
        // stored string or a parse failure.
        ConnectionInfo connectionInfo = new ConnectionInfo();

        if (prefs.contains(key)) {
            String connectionInfoStr = prefs.getString(key, "");

            try {
                if (!TextUtils.isEmpty(connectionInfoStr)) {
                    connectionInfo = new Gson().fromJson(connectionInfoStr, ConnectionInfo.class);
                }
            } catch (Exception ex) {
                // Malformed JSON is logged and the empty default is kept instead of propagating
                // the exception.
                AppLogger.error("ConnectionDao", ex.getMessage());
            }
        }

        return connectionInfo;
    }

    /**
     * Return the stored default ConnectionInfo; when it belongs to another enterprise than the
     * always-on one, build and store a new one from that enterprise's top gateway.
     */
    public ConnectionInfo getValidDefaultConnectionInfo(boolean connect) {
        Enterprise alwaysOnEnterprise = (new EnterpriseDao(context)).getAlwaysOnEnterprise();

        // Null is returned when no default is stored or no enterprise is marked always-on.
        if (hasPreference("pref_default_connection_info") && alwaysOnEnterprise != null) {
            ConnectionInfo defaultConnectionInfo = getConnectionInfo("pref_default_connection_info");

            // When reconnecting, the stored default is reused as is, without checking which
            // enterprise it belongs to.
            if (connect) {
                AppLogger.debugAtLevel2("ConnectionDao", "Reconnect: Existing Connection Info");
                return defaultConnectionInfo;
            }

            // Names compare ignoring case, and a stored default with no enterprise name counts as
            // a mismatch; for example, a stored "acme" against an always-on "ACME" keeps the
            // stored object.
            if (defaultConnectionInfo.getEnterpriseName() == null || !defaultConnectionInfo.getEnterpriseName().equalsIgnoreCase(alwaysOnEnterprise.getEnterpriseName())) {
                //Enterprise different from Default Connection Info - retrieve new ConnectionInfo
                Gateway topGateway = (new EnterpriseDao(context)).getTopGateway(alwaysOnEnterprise);
                AppLogger.debug("ConnectionDao","getValidDefaultConnectionInfo: Save UUID to Default VPN Profile");

                // The top gateway's UUID is also saved as the default VPN profile, so that key and
                // the rebuilt info name the same gateway.
                prefs.put("pref_default_vpn_profile", topGateway.getUuid().toString());

                ConnectionInfo connectionInfo = new ConnectionInfo();
                connectionInfo.setEnterpriseName(alwaysOnEnterprise.getEnterpriseName());
                connectionInfo.setGroupOrGatewayName(topGateway.getName());
                connectionInfo.setUsername(alwaysOnEnterprise.getUser().getName());
                if (topGateway.getCaptivePortal() != null)
                    connectionInfo.setConnectUrl(topGateway.getCaptivePortal().getUrl());
                connectionInfo.setGateway(topGateway);
                connectionInfo.setVpnProfileUuid(topGateway.getUuid().toString());

                List<GroupedGateway> groupedGateways = (new EnterpriseDao(context)).getGatewayGroups(alwaysOnEnterprise);

                // Only the first gateway group is attached; with no groups the info stays
                // ungrouped.
                if (groupedGateways != null && groupedGateways.size() > 0) {
                    connectionInfo.setGrouped(true);
                    connectionInfo.setGroupedGateway(groupedGateways.get(0));
                }

                // Overwrites the stored default, so the next call finds matching enterprises and
                // returns this object.
                new ConnectionDao(context).saveConnectionInfo(connectionInfo, "pref_default_connection_info");

                return connectionInfo;
            } else {
                AppLogger.debugAtLevel2("ConnectionDao", "Existing Connection Info");
                return defaultConnectionInfo;
            }
        }

        return null;
    }

    public boolean hasPreference(String key) {
        return prefs.contains(key);
    }

    /**
     * Store ConnectionInfo data into given Preference
     */
    public boolean saveConnectionInfo(ConnectionInfo info, String key) {
        String connectionInfo = new Gson().toJson(info);

        // An empty JSON string counts as failure and nothing is written.
        if (!TextUtils.isEmpty(connectionInfo)) {
            prefs.put(key, connectionInfo);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Clear Connection Info Pref
     */
    public boolean clearConnectionInfoForEnterprise(String enterpriseName) {
        // Holds the result of the last removal made, so it is true when either the default or the
        // current entry matched, and false when neither did.
        boolean isCleared = false;
        // getConnectionInfo never returns null for a missing key, so absent entries appear as
        // objects with a null enterprise name and are skipped below.
        ConnectionInfo defaultConnectionInfo = getConnectionInfo("pref_default_connection_info");
        ConnectionInfo currentConnectionInfo = getConnectionInfo("pref_current_connection_info");

        if (defaultConnectionInfo != null && defaultConnectionInfo.getEnterpriseName() != null && defaultConnectionInfo.getEnterpriseName().equalsIgnoreCase(enterpriseName)) {
            isCleared = removePreference("pref_default_connection_info");
        }

        if (currentConnectionInfo != null && currentConnectionInfo.getEnterpriseName() != null && currentConnectionInfo.getEnterpriseName().equalsIgnoreCase(enterpriseName)) {
            isCleared = removePreference("pref_current_connection_info");
        }

        return isCleared;
    }
}
