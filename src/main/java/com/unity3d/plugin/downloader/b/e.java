/*
 * Pairs a log tag (a) with a priority (b). One helper checks Log.isLoggable for that pair, and the
 * other writes a message with Log.println.
 */
package com.unity3d.plugin.downloader.b;

import android.util.Log;

final class e {
    String a;
    int b;

    static void access$7200(e logConfig, String message) {
        Log.println(logConfig.b, logConfig.a, message);
    }

    static boolean access$8700(e logConfig) {
        return Log.isLoggable(logConfig.a, logConfig.b);
    }
}
