/*
 * Stand-in for the licence checker. It stands in for the licence server, which cannot be had, so
 * it always refuses: no key or setting makes it pass.
 */
package com.unity3d.plugin.downloader.c;

import android.content.Context;

public final class j {
    /** The answer that the licence server gives to an app it does not license. */
    public static final int NOT_LICENSED = 0x1;

    public interface Callback {
        void refused(int reason);
    }

    final Context context;
    final b policy;
    final String publicKey;

    public j(Context context, b policy, String publicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = publicKey;
    }

    public void a(Callback callback) {
        policy.record(NOT_LICENSED);
        callback.refused(NOT_LICENSED);
    }
}
