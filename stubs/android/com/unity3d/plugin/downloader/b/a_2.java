/*
 * Stand-in for the downloader library's HTTP client (the library cannot be had; its names are kept
 * as the code calls them). It hands the work on to Apache HttpClient 4.5 and registers d as its
 * request interceptor, so every request it sends passes d.
 */
package com.unity3d.plugin.downloader.b;

import java.net.URI;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

public final class a_2 {
    /** The logging setting; null: no logging. */
    e f;
    public final CloseableHttpClient client;

    public a_2() {
        client = HttpClients.custom()
                .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
                .addInterceptorFirst(new d(this, (byte) 0))
                .build();
    }

    /** The request as a curl command line: method, headers, URI (made whole if the client made it relative). */
    static String access$8700(HttpUriRequest request) {
        URI uri = request.getURI();
        if (!uri.isAbsolute() && request instanceof HttpRequestWrapper && ((HttpRequestWrapper) request).getTarget() != null) {
            uri = URI.create(((HttpRequestWrapper) request).getTarget().toURI() + uri);
        }
        StringBuilder builder = new StringBuilder("curl -X ").append(request.getMethod());
        for (Header header : request.getAllHeaders()) {
            builder.append(" --header \"").append(header.toString().trim()).append("\"");
        }
        return builder.append(" \"").append(uri).append("\"").toString();
    }
}
