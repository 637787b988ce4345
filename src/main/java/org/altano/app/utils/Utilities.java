/*
 * Wraps the "UserPreferences" SharedPreferences file in typed getters and setters, and adds time
 * conversions for availability and chat. The singleton is bound to the application context and
 * rebuilt if that context changes. Every write uses apply, so it is asynchronous but visible right
 * away to later reads. The static helpers compare today's weekday name and the seconds since local
 * midnight with a user's days and time range.
 */
package org.altano.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.altano.app.models.User;

/**
 * Preferences of the signed-in user in one file, plus time helpers. Missing keys read as "",
 * false or 0.
 */
public class Utilities {

    private static final String PREFS_NAME = "UserPreferences";
    /**
     * Shared singleton, bound to the application context it was built with.
     */
    private static Utilities instance;
    private final Context context;
    private final SharedPreferences prefs;

    private Utilities(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Normalizing to the application context keeps an activity from being held by the singleton.
     */
    public static synchronized Utilities getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new Utilities(appContext);
        }
        return instance;
    }

    public String getStringPreferences(String key) {
        return prefs.getString(key, "");
    }

    public void saveStringPreferences(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBooleanPreferences(String key) {
        return prefs.getBoolean(key, false);
    }

    public void saveBooleanPreferences(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getIntegerPreferences(String key) {
        return prefs.getInt(key, 0);
    }

    public void saveIntegerPreferences(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * The read and the write are separate steps, so two concurrent increments can both write the
     * same value.
     */
    public void incrementIntegerPreferences(String key) {
        saveIntegerPreferences(key, getIntegerPreferences(key) + 1);
    }

    public long getLongPreference(String key) {
        return prefs.getLong(key, 0);
    }

    public void setLongPreference(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * Removes every key in this file, not just filter ones.
     */
    public void clearAllSharedPreferences() {
        prefs.edit().clear().apply();
    }

    /**
     * Removes every filter* and selected* key, filterResult included.
     */
    public void clearFilters(Context context) {
        // All removals go into one editor and are applied together; getAll is a snapshot, so
        // removing keys while iterating is fine.
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("filter") || key.startsWith("selected")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Requests the permission with request code 222 when it is not granted yet.
     */
    public boolean checkExternalStoragePermission(Activity activity) {
        // Example: when denied, this returns false at once and the answer arrives later in the
        // activity's permission callback with code 222.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 222);
        return false;
    }

    public boolean isNetworkConnectionAvailable() {
        return Util.isConnectingToInternet(context);
    }

    /**
     * Seconds of day from "3600", "3600.0" or "HH:mm[:ss]"; 0 when unreadable.
     */
    public int getSeconds(String time) {
        return seconds(time);
    }

    /**
     * Examples: "9:30" gives 9*3600+30*60 = 34200, "9:30:15" gives 34215, "3600.0" gives 3600.
     * Null, "", or "9:xx" throw a runtime exception that is caught and returns 0.
     */
    private static int seconds(String time) {
        try {
            if (time.contains(":")) {
                String[] parts = time.split(":");
                int seconds = Integer.parseInt(parts[0].trim()) * 3600 + Integer.parseInt(parts[1].trim()) * 60;
                return parts.length > 2 ? seconds + Integer.parseInt(parts[2].trim()) : seconds;
            }
            return (int) Double.parseDouble(time.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Seconds of day as "9:00 AM".
     */
    public String getTimeFromSeconds(int seconds) {
        // Examples: 34200 gives hours 9, hence "9:30 AM"; 0 gives hours 0, shown as 12, so "12:00
        // AM"; 46800 gives hours 13, hence "1:00 PM". The % 24 wraps values of a day or more.
        int hours = seconds / 3600 % 24;
        int hour12 = hours % 12 == 0 ? 12 : hours % 12;
        return String.format(Locale.US, "%d:%02d %s", hour12, seconds / 60 % 60, hours < 12 ? "AM" : "PM");
    }

    public String getTimeFromMiliSeconds(long millis) {
        // Uses the device's time zone and locale, so both the AM/PM marker and the hour vary by
        // device.
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Now in UTC as "yyyy-MM-dd'T'HH:mm:ss", the format ChatAdapter parses.
     */
    public String getAtomicDate() {
        // A fresh UTC formatter per call, so the result does not depend on the device's time zone.
        return utcFormat().format(new Date());
    }

    /**
     * True when today is one of the user's days and now lies within the user's time range.
     */
    public static boolean getUserAvailability(User user) {
        // The day test is a substring match of the English weekday name against the stored days
        // string.
        String days = user.getDaysAvailable();
        if (days == null || !days.contains(getCurrentDay()) || user.getTimeRangeStart() == null || user.getTimeRangeEnd() == null) {
            return false;
        }
        long now = getCurrentTimeInSeconds();
        // Both ends are inclusive and are compared with seconds since local midnight; unreadable
        // times count as 0.
        return now >= seconds(user.getTimeRangeStart()) && now <= seconds(user.getTimeRangeEnd());
    }

    /**
     * Today's full English weekday name, e.g. "Monday".
     */
    public static String getCurrentDay() {
        return new SimpleDateFormat("EEEE", Locale.US).format(new Date());
    }

    /**
     * Seconds since local midnight.
     */
    public static long getCurrentTimeInSeconds() {
        Calendar now = Calendar.getInstance();
        // Example: 14:05:30 gives 14*3600 + 5*60 + 30 = 50730.
        return now.get(Calendar.HOUR_OF_DAY) * 3600L + now.get(Calendar.MINUTE) * 60L + now.get(Calendar.SECOND);
    }

    public static String getCallTime() {
        // Current epoch milliseconds as a decimal string.
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Time elapsed since a UTC "yyyy-MM-dd'T'HH:mm:ss" (or "yyyy-MM-dd HH:mm:ss") stamp, e.g.
     * "1h 5m"; "" when unreadable.
     */
    public static String getHoursAndMinutesSinceUTCString(String utc) {
        try {
            // The space is swapped for 'T' so both stamp forms parse; a future stamp clamps to 0
            // minutes, and 65 minutes gives "1h 5m".
            long minutes = Math.max(0, (System.currentTimeMillis() - utcFormat().parse(utc.replace(' ', 'T')).getTime()) / 60000);
            return (minutes / 60) + "h " + (minutes % 60) + "m";
        } catch (Exception e) {
            return "";
        }
    }

    private static SimpleDateFormat utcFormat() {
        // Built anew on each call, so no formatter instance is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
