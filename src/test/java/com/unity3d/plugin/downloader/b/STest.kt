/*
 * Runs s against a service whose licence is refused. h() records the running flag and the
 * notification state at the moment s asks for the key, which is true and 2. After the refusal the
 * state is unlicensed, the service is no longer running and the pending intent is kept.
 */
package com.unity3d.plugin.downloader.b

import android.app.PendingIntent
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class STest {
    @Test fun refusedLicenceStopsTheService() {
        val ctx = RuntimeEnvironment.getApplication()
        val seen = mutableListOf<Any>()
        val service = object : p() {
            override fun h(): String { seen.addAll(listOf(p.running, mNotification.state)); return "KEY" }
            override fun i() = byteArrayOf(1, 2, 3)
        }
        val intent = PendingIntent.getActivity(ctx, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        s(service, ctx, intent).run()
        assertEquals(listOf<Any>(true, 2), seen)
        assertEquals(p.STATE_FAILED_UNLICENSED, service.mNotification.state)
        assertEquals(false, p.running)
        assertSame(intent, service.mPendingIntent)
    }
}
