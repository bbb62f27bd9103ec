/*
 * Stand-in for the licence library's policy: it keeps the last licence answer in the app's
 * preferences, under the package and device it was made for.
 */
package com.unity3d.plugin.downloader.c;

import android.content.Context;
import android.content.SharedPreferences;

public final class b {
    static final String PREFS = "com.unity3d.plugin.downloader.c.b";
    static final String LAST_RESPONSE = "lastResponse";

    final SharedPreferences preferences;
    final a_2 settings;

    public b(Context context, a_2 settings) {
        this.preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.settings = settings;
    }

    /** Resets what the policy stored. */
    public void a() {
        preferences.edit().clear().apply();
    }

    void record(int response) {
        preferences.edit().putInt(LAST_RESPONSE + ":" + settings.packageName + ":" + settings.deviceId, response).apply();
    }
}
