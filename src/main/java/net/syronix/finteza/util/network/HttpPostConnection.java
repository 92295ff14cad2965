/*
 * Builds a POST connection for a referrer request the same way the GET factory does, with the same
 * URL choice, timeouts, User-Agent, Cookie and lazy AppContextHolder, but declares an empty binary
 * body. Nothing is written to the output stream here, so the request goes out when NetworkSender
 * reads the response code.
 */
package net.syronix.finteza.util.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.syronix.finteza.api.request.BaseRequest;
import net.syronix.finteza.api.request.ConfigRequest;
import net.syronix.finteza.api.request.ReferrerRequest;
import net.syronix.finteza.api.request.RequestBuilder;
import net.syronix.finteza.util.AppContextHolder;
import net.syronix.finteza.util.LogUtil;

/**
 * Factory method for creating an HttpURLConnection for a POST request.
 */
public final class HttpPostConnection implements ConnectionFactory {
    public final ReferrerRequest request;
    public final NetworkSender sender;

    public HttpPostConnection(NetworkSender sender, ReferrerRequest request) {
        this.sender = sender;
        this.request = request;
    }

    @Override
    public HttpURLConnection createConnection() throws IOException {
        final RequestBuilder builder = sender.requestBuilder;
        // apply returns a BaseRequest, and the instanceof check picks the URL form exactly as for
        // GET.
        final BaseRequest applied = request.apply(builder);
        String url;
        if (applied instanceof ConfigRequest) {
            url = builder.buildUrl(applied, false);
        } else {
            url = builder.buildUrl(applied, true);
        }
        LogUtil.log("[HTTP POST Request] Url: " + url, LogUtil.LogLevel.HTTP_OPERATIONS);

        final URL javaUrl = new URL(url);
        final HttpURLConnection connection = (HttpURLConnection) javaUrl.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(9000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", builder.buildUserAgent(sender.context));
        // The Cookie value comes from the referrer request's field, not from the applied one.
        connection.setRequestProperty("Cookie", request.uniqQuery);
        if (AppContextHolder.instance == null) {
            AppContextHolder.instance = new AppContextHolder(sender.context);
        }
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        // Content-Length is fixed at "0", which matches this method never writing a body.
        connection.setRequestProperty("Content-Length", "0");
        connection.setDoInput(true);
        // Input and output are both enabled; readBody later reads the response through
        // getInputStream.
        connection.setDoOutput(true);
        return connection;
    }
}
