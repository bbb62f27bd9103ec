/*
 * Checks that the downloader's HTTP client writes each request to the log as a curl command. This
 * happens only while a logging setting is attached and the "DL" tag is loggable at DEBUG. A local
 * server on a free port answers every request with 200 and no body. Of the four sends, only the
 * third meets both conditions.
 */
package com.unity3d.plugin.downloader.b

import android.util.Log
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.apache.http.client.methods.HttpGet
import org.apache.http.util.EntityUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DTest {
    @Test fun logsEachRequestAsCurlWhenLoggable() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of -1 sends the 200 with no response body.
        server.createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/x"
        val client = a_2()
        fun send() = client.client.execute(HttpGet(url).apply { addHeader("X-A", "1") }).use {
            assertEquals(200, it.statusLine.statusCode); EntityUtils.consume(it.entity)
        }
        fun logs() = ShadowLog.getLogsForTag("DL").map { "${it.type} ${it.msg}" }
        try {
            send()
            client.f = e().apply { a = "DL"; b = Log.DEBUG }
            send()
            // A logging setting is attached but the tag is not loggable yet, so nothing is logged.
            assertEquals(listOf<String>(), logs())
            ShadowLog.setLoggable("DL", Log.DEBUG)
            send()
            client.f = null
            send()
            // The third send is the only one logged: its header and the full URL.
            assertEquals(listOf("${Log.DEBUG} curl -X GET --header \"X-A: 1\" \"$url\""), logs())
        } finally { server.stop(0) }
    }
}
