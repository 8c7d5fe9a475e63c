/*
 * saveProfile and deleteProfile write, and query reads, turning each row back into a VpnProfile.
 * The alias methods only forward to these. Reads turn SQLite errors into an empty or partial list
 * and saves turn them into false, while deleteProfile lets them reach the caller. The columns
 * created in onCreate, written in saveProfile and read in query must stay in step. query looks
 * each one up by name and throws on any that is missing.
 */
package h3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorroria.data.vpnprofile.VpnProfile;
import com.dorroria.data.vpnprofile.VpnType;
import com.eltator.sase.utils.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The app's SQLite store of VPN profiles, one row per profile keyed by its UUID. SaseApplication
 * creates it and hands it out. Saving is an upsert: a profile whose UUID is stored replaces that
 * row. Password and port are per connection and not stored (see VpnProfile).
 */
public class VpnProfileStore extends SQLiteOpenHelper {

    private static final String TAG = "VpnProfileStore";
    private static final String DATABASE_NAME = "vpnprofiles.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases. onUpgrade does
     * nothing, so their tables keep the old columns.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "vpnprofile";

    /**
     * The database file is not opened here but on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public VpnProfileStore(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. The uuid primary key is what lets
        // CONFLICT_REPLACE in saveProfile replace the matching row.
        db.execSQL("CREATE TABLE " + TABLE + " (uuid TEXT PRIMARY KEY, name TEXT, gateway TEXT,"
                + " remote_id TEXT, local_id TEXT, username TEXT, vpn_type TEXT, ike_proposal TEXT,"
                + " esp_proposal TEXT, ike_lifetime INTEGER, ipsec_lifetime INTEGER,"
                + " search_domains TEXT, dns_servers TEXT, routes TEXT, split_tunneling INTEGER,"
                + " selected_apps TEXT, selected_apps_handling TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists, so there is nothing to migrate.
    }

    /**
     * True while the database can be opened for writing.
     */
    public boolean isActive() {
        try {
            // May create the database file and run onCreate, so this check can do disk work.
            return getWritableDatabase().isOpen();
        } catch (SQLiteException e) {
            AppLogger.error(TAG, "isActive: " + e);
            return false;
        }
    }

    public VpnProfile getProfileByName(String name) {
        // Names are not unique in the schema. With several matches, the first row the cursor
        // returns is used, and no ORDER BY fixes which one that is.
        List<VpnProfile> profiles = query("name = ?", name);
        return profiles.isEmpty() ? null : profiles.get(0);
    }

    /**
     * Looks a profile up by its UUID string; null or an unknown UUID gives null.
     */
    public VpnProfile findProfile(String uuid) {
        if (uuid == null) {
            return null;
        }
        List<VpnProfile> profiles = query("uuid = ?", uuid);
        return profiles.isEmpty() ? null : profiles.get(0);
    }

    // Other names callers use for the same lookups and delete.
    public VpnProfile getProfileByUuid(String uuid) { return findProfile(uuid); }
    public VpnProfile getVpnProfileById(String uuid) { return findProfile(uuid); }
    public List<VpnProfile> getAllVpnProfiles() { return getAllProfiles(); }
    public boolean deleteVpnProfile(VpnProfile profile) { return deleteProfile(profile); }

    public VpnProfile getVpnProfile(UUID uuid) {
        // Matches only the canonical lowercase form that saveProfile writes. The same UUID passed
        // to findProfile in upper case finds nothing.
        return findProfile(uuid == null ? null : uuid.toString());
    }

    public List<VpnProfile> getAllProfiles() {
        // A null selection returns every row, in no defined order.
        return query(null);
    }

    /**
     * Inserts the profile or replaces the stored one with the same UUID.
     */
    public boolean saveProfile(VpnProfile profile) {
        ContentValues values = new ContentValues();
        // A profile whose UUID is null throws NullPointerException here, before the database is
        // touched.
        values.put("uuid", profile.getUUID().toString());
        values.put("name", profile.getName());
        values.put("gateway", profile.getGateway());
        values.put("remote_id", profile.getRemoteId());
        values.put("local_id", profile.getLocalId());
        values.put("username", profile.getUsername());
        // Stored by enum name so query can restore it with valueOf. Renaming a VpnType constant
        // makes rows already saved with it throw when read.
        values.put("vpn_type", profile.getVpnType() == null ? null : profile.getVpnType().name());
        values.put("ike_proposal", profile.getIkeProposal());
        values.put("esp_proposal", profile.getEspProposal());
        values.put("ike_lifetime", profile.getIkeLifetime());
        values.put("ipsec_lifetime", profile.getIpsecLifetime());
        values.put("search_domains", profile.getSearchDomains());
        values.put("dns_servers", profile.getDnsServers());
        values.put("routes", profile.getRoutes());
        values.put("split_tunneling", profile.getSplitTunneling());
        // Apps are joined with single spaces. query passes the joined text back to setSelectedApps
        // unchanged.
        values.put("selected_apps", String.join(" ", profile.getSelectedApps()));
        // Unlike vpn_type, this is not null-checked. query's valueOf also throws on a NULL value,
        // so each row depends on carrying a handling.
        values.put("selected_apps_handling", profile.getSelectedAppsHandling().name());
        try {
            // CONFLICT_REPLACE deletes the row with the same uuid and inserts a new one, so every
            // column is rewritten. A result of -1 marks a failed insert.
            return getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (SQLiteException e) {
            AppLogger.error(TAG, "saveProfile: " + e);
            return false;
        }
    }

    public boolean updateVpnProfile(VpnProfile profile) {
        return saveProfile(profile);
    }

    /**
     * A null profile deletes nothing and gives false.
     */
    public boolean deleteProfile(VpnProfile profile) {
        if (profile == null || profile.getUUID() == null) {
            return false;
        }
        // True only when a row was removed, so a profile that was never saved gives false.
        return getWritableDatabase().delete(TABLE, "uuid = ?",
                new String[]{profile.getUUID().toString()}) > 0;
    }

    /**
     * Rows matching the selection (all rows when it is null), with one value bound per "?".
     */
    private List<VpnProfile> query(String selection, String... args) {
        List<VpnProfile> profiles = new ArrayList<>();
        // The cursor is closed even when mapping a row throws.
        try (Cursor c = getReadableDatabase().query(TABLE, null, selection, args, null, null, null)) {
            while (c.moveToNext()) {
                VpnProfile profile = new VpnProfile();
                // A malformed uuid value throws IllegalArgumentException. The SQLiteException
                // catch does not cover it, so the whole query fails.
                profile.setUUID(UUID.fromString(text(c, "uuid")));
                profile.setName(text(c, "name"));
                profile.setGateway(text(c, "gateway"));
                profile.setRemoteId(text(c, "remote_id"));
                profile.setLocalId(text(c, "local_id"));
                profile.setUsername(text(c, "username"));
                String type = text(c, "vpn_type");
                profile.setVpnType(type == null ? null : VpnType.valueOf(type));
                profile.setIkeProposal(text(c, "ike_proposal"));
                profile.setEspProposal(text(c, "esp_proposal"));
                profile.setIkeLifetime(c.getInt(c.getColumnIndexOrThrow("ike_lifetime")));
                profile.setIpsecLifetime(c.getInt(c.getColumnIndexOrThrow("ipsec_lifetime")));
                profile.setSearchDomains(text(c, "search_domains"));
                profile.setDnsServers(text(c, "dns_servers"));
                profile.setRoutes(text(c, "routes"));
                int split = c.getColumnIndexOrThrow("split_tunneling");
                // Checked with isNull first so that an unset value comes back as null rather than
                // being read as a number.
                profile.setSplitTunneling(c.isNull(split) ? null : c.getInt(split));
                profile.setSelectedApps(text(c, "selected_apps"));
                profile.setSelectedAppsHandling(
                        VpnProfile.SelectedAppsHandling.valueOf(text(c, "selected_apps_handling")));
                profiles.add(profile);
            }
        } catch (SQLiteException e) {
            // Rows mapped before the error stay in the list, so a failure partway through returns
            // a partial result.
            AppLogger.error(TAG, "query: " + e);
        }
        return profiles;
    }

    private static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }
}
