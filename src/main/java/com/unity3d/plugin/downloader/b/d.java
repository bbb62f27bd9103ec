/*
 * Request interceptor that logs each outgoing URI request through the e held in the client's field
 * f. It logs only when that e is non-null and its tag and priority pass Log.isLoggable.
 */
package com.unity3d.plugin.downloader.b;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

final class d implements HttpRequestInterceptor {
    final a_2 client;

    private d(a_2 client) {
        this.client = client;
    }

    d(a_2 client, byte unused) {
        this(client);
    }

    @Override
    public final void process(HttpRequest httpRequest, HttpContext httpContext) {
        e logConfig = this.client.f;
        // Requests that are not an HttpUriRequest are skipped, because the logged text is produced
        // from an HttpUriRequest.
        if (logConfig == null || !e.access$8700(logConfig) || !(httpRequest instanceof HttpUriRequest)) {
            return;
        }
        HttpUriRequest httpUriRequest = (HttpUriRequest) httpRequest;
        // The message is the String that a_2.access$8700 returns for this request.
        e.access$7200(logConfig, a_2.access$8700(httpUriRequest));
    }
}
