/*
 * Builds, but does not send, a GET connection for one request. The request is applied to the
 * sender's RequestBuilder and turned into a URL, and the connection is set up with timeouts,
 * User-Agent, Cookie and any per-request extra headers. NetworkSender.send calls createConnection,
 * and reading the response code then opens the connection.
 */
package net.syronix.finteza.util.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import net.syronix.finteza.api.request.BaseRequest;
import net.syronix.finteza.api.request.ConfigRequest;
import net.syronix.finteza.api.request.RequestBuilder;
import net.syronix.finteza.util.AppContextHolder;
import net.syronix.finteza.util.LogUtil;

/**
 * Factory method for creating an HttpURLConnection for a GET request.
 */
public final class HttpGetConnection implements ConnectionFactory {
    public final BaseRequest request;
    public final NetworkSender sender;

    public HttpGetConnection(NetworkSender sender, BaseRequest request) {
        this.sender = sender;
        this.request = request;
    }

    @Override
    public HttpURLConnection createConnection() throws IOException {
        final RequestBuilder builder = sender.requestBuilder;
        final BaseRequest req = request.apply(builder);
        String url;
        // Config requests build their URL with false as the second argument; every other request
        // uses true.
        if (req instanceof ConfigRequest) {
            url = builder.buildUrl(req, false);
        } else {
            url = builder.buildUrl(req, true);
        }
        LogUtil.log("[HTTP GET Request] Url: " + url, LogUtil.LogLevel.HTTP_OPERATIONS);

        final URL javaUrl = new URL(url);
        final HttpURLConnection connection = (HttpURLConnection) javaUrl.openConnection();
        connection.setRequestMethod("GET");
        // The connect timeout is 9 s and the read timeout 30 s, the same values the POST factories
        // use.
        connection.setConnectTimeout(9000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", builder.buildUserAgent(sender.context));
        // The Cookie value is taken from the request as passed in, not from the object that apply
        // returned.
        String cookies = request.uniqQuery;
        // Creates the shared AppContextHolder from the sender's context on first use; later calls
        // keep the existing instance.
        if (AppContextHolder.instance == null) {
            AppContextHolder.instance = new AppContextHolder(sender.context);
        }
        connection.setRequestProperty("Cookie", cookies);
        // Extras are applied after User-Agent and Cookie, and setRequestProperty replaces an
        // existing value, so an extra with either name overrides it.
        if (request.extras.size() > 0) {
            for (Map.Entry<String, String> entry : request.extras.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        LogUtil.log("[HTTP GET Request] Headers: ", LogUtil.LogLevel.HTTP_OPERATIONS);
        // Logs every header name with its value list at the HTTP_OPERATIONS level before
        // returning.
        for (Map.Entry<String, List<String>> entry : connection.getRequestProperties().entrySet()) {
            LogUtil.log(entry.getKey() + " : " + entry.getValue(), LogUtil.LogLevel.HTTP_OPERATIONS);
        }
        return connection;
    }
}
