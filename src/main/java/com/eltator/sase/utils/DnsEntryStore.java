package com.eltator.sase.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.eltator.sase.SaseApplication;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores and retrieves DNS entries using {@link PreferenceStore}.
 * <p>
 * Keeps an in-memory cache synced with the persisted JSON representation
 * in the preference store.
 * </p>
 * <p>
 * Example:
 * dnsEntryStore.put("host.example", "203.0.113.4");
 * String ip = dnsEntryStore.get("host.example");
 * </p>
 */
public class DnsEntryStore {

    /**
     * Static, so all instances share one map. Each constructor replaces it from the stored JSON
     * when the key exists.
     */
    private static Map<String, String> cache = new HashMap<>();
    PreferenceStore preferences;
    private final String dnsEntryKey = "DNS_ENTRY";

    public DnsEntryStore() {
        preferences = SaseApplication.getPreferenceStore();
        if (preferences != null && preferences.contains(dnsEntryKey)) {
            // Load existing DNS entries from the preference store into memory cache
            String json = preferences.getString(dnsEntryKey, "");
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            // Gson yields null for an empty JSON string; get() and put() then treat the cache as
            // absent.
            cache = new Gson().fromJson(json, type);
        }
    }

    private void persist(Map<String, String> dnsEntries) {
        String json = new Gson().toJson(dnsEntries);
        if (preferences != null) {
            preferences.put(dnsEntryKey, json);
        }
    }

    public void put(String key, String value) {
        if (cache != null) {
            cache.put(key, value);
        }
        // Rewrites the whole map to preferences on every put.
        persist(cache);
    }

    public String get(String key) {
        return cache != null ? cache.get(key) : null;
    }

    /**
     * Removes the persisted copy and empties the shared in-memory map.
     */
    public void clear() {
        if (cache != null) {
            cache.clear();
        }
        if (preferences != null) {
            preferences.remove(dnsEntryKey);
        }
    }
}
