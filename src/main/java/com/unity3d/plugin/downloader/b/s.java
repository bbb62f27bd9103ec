/*
 * Runnable whose constructor stores a PendingIntent on the given p. Its run method then drives a
 * fixed sequence of calls on p and on classes in the c package.
 */
package com.unity3d.plugin.downloader.b;

import android.app.PendingIntent;
import android.content.Context;
import android.provider.Settings;

final class s implements Runnable {
    final p b;
    final Context a;

    s(p service, Context context, PendingIntent pendingIntent) {
        this.b = service;
        this.a = context;
        // The PendingIntent is written into the service while this object is constructed, before
        // run executes.
        service.mPendingIntent = pendingIntent;
    }

    @Override
    public final void run() {
        p.access$13100(true);
        this.b.mNotification.a(2);
        // The device's ANDROID_ID from Settings.Secure is passed into the c.a_2 object, together
        // with the package name and this.b.i().
        String androidId = Settings.Secure.getString(this.a.getContentResolver(), "android_id");
        com.unity3d.plugin.downloader.c.b helper = new com.unity3d.plugin.downloader.c.b(this.a,
                new com.unity3d.plugin.downloader.c.a_2(this.b.i(), this.a.getPackageName(), androidId));
        helper.a();
        // helper.a() runs before the helper is handed to c.j and to the t callback, and t also
        // keeps a reference to this Runnable.
        new com.unity3d.plugin.downloader.c.j(this.a, helper, this.b.h()).a(new t(this, helper));
    }
}
