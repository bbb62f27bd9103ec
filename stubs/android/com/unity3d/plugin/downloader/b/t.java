/*
 * Stand-in for the downloader library's licence-check callback: a refusal gives the notification
 * the unlicensed state and marks the service as not running.
 */
package com.unity3d.plugin.downloader.b;

import com.unity3d.plugin.downloader.c.j;

final class t implements j.Callback {
    final s a;
    final com.unity3d.plugin.downloader.c.b b;

    t(s runnable, com.unity3d.plugin.downloader.c.b policy) {
        this.a = runnable;
        this.b = policy;
    }

    @Override
    public void refused(int reason) {
        a.b.mNotification.a(p.STATE_FAILED_UNLICENSED);
        p.access$13100(false);
    }
}
