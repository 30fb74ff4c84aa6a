/*
 * Writes single int or boolean values into the app's default shared preferences.
 */
package com.drasavio.app.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class SharedpreferencesUtil {

    public static void setPrefInt(Context context, String key, int value) {
        // apply updates memory at once and saves to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static void setPrefBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
