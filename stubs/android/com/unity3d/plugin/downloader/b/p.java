/*
 * Stand-in for the downloader library's service, as s sees it: the pending intent, the
 * notification that shows the download state, whether the service runs, and the key and salt
 * that the app supplies.
 */
package com.unity3d.plugin.downloader.b;

import android.app.PendingIntent;

public abstract class p {
    /** The download state that a refused licence leaves. */
    public static final int STATE_FAILED_UNLICENSED = 15;

    static boolean running;

    public PendingIntent mPendingIntent;
    public final Notification mNotification = new Notification();

    public static class Notification {
        public int state;

        public void a(int newState) {
            state = newState;
        }
    }

    static void access$13100(boolean isRunning) {
        running = isRunning;
    }

    /** The app's public licence key. */
    public abstract String h();

    /** The app's salt. */
    public abstract byte[] i();
}
