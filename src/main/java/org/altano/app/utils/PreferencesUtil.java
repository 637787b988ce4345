/*
 * Keeps one boolean flag per permission in the private "AppPreferences" file, keyed by the
 * permission string, to mark whether that permission has been asked for before; a missing key
 * counts as not yet asked.
 */
package org.altano.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

class PreferencesUtil {
    private static final String PREFS_FILE_NAME = "AppPreferences";

    /**
     * Writing false means isFirstTimeAskingPermission returns false for this permission from now
     * on.
     */
    public static void firstTimeAskingPermission(Context context, String permision) {
        SharedPreferences sharedPreference = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        sharedPreference.edit().putBoolean(permision, false).apply();
    }

    public static boolean isFirstTimeAskingPermission(Context context, String permission) {
        SharedPreferences sharedPreference = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreference.getBoolean(permission, true);
    }
}
