package com.eltator.sase.utils;

import com.eltator.sase.SaseApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Password-expiry helpers.
 */
public class PasswordExpiryUtils {
    /** Preference holding the enterprise whose password-expiry warning was last shown. */
    static final String KEY = "pref_password_expiry_enterprise";

    /**
     * Whole days from now until the given expiry: epoch seconds or milliseconds, or a date as
     * yyyy-MM-dd['T'HH:mm:ss]. Negative once expired; Long.MAX_VALUE when the value can't be read.
     */
    public static long calculateDaysUntilExpiry(String expiry) {
        long expiresAt;
        try {
            String value = expiry.trim();
            if (value.matches("\\d+")) {
                expiresAt = Long.parseLong(value);
                expiresAt = expiresAt < 100000000000L ? expiresAt * 1000 : expiresAt;
            } else {
                String pattern = value.contains("T") ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd";
                Date date = new SimpleDateFormat(pattern, Locale.US).parse(value);
                expiresAt = date.getTime();
            }
        } catch (ParseException | RuntimeException e) {
            AppLogger.error("PasswordExpiryUtils", "Unreadable expiry: " + expiry);
            return Long.MAX_VALUE;
        }
        return Math.floorDiv(expiresAt - System.currentTimeMillis(), TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Forgets the enterprise the expiry warning was shown for, so it may be shown again.
     */
    public static void clearEnterpriseName() {
        SaseApplication.getPreferenceStore().remove(KEY);
    }
}
