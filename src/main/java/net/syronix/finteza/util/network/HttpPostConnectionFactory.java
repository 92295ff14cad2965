/*
 * Builds an HTTP POST connection for a referrer request that carries no body, setting its URL,
 * timeouts, user agent and cookie. As with the GET factory, the URL flag is false for registration
 * requests and true otherwise. Nothing is written here, so the request is sent when the caller
 * asks for the response.
 */
package net.syronix.finteza.util.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.syronix.finteza.api.request.ApiRequest;
import net.syronix.finteza.api.request.ReferrerRequest;
import net.syronix.finteza.api.request.RegistrationRequest;
import net.syronix.finteza.util.AppContextHolder;
import net.syronix.finteza.util.LogUtil;

public final class HttpPostConnectionFactory implements NetworkClient.dispatch {
    public final ReferrerRequest request;
    public final NetworkClient client;

    public HttpPostConnectionFactory(NetworkClient client, ReferrerRequest request) {
        this.client = client;
        this.request = request;
    }

    @Override
    public final HttpURLConnection openConnection() throws IOException {
        ApiRequest built = request.build(client.requestFactory);

        String urlStr;
        if (built instanceof RegistrationRequest) {
            urlStr = client.requestFactory.buildUrl(built, false);
        } else {
            urlStr = client.requestFactory.buildUrl(built, true);
        }

        LogUtil.log("[HTTP POST Request] Url: " + urlStr, LogUtil.LogLevel.HTTP_OPERATIONS);

        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        // The connect timeout is 9000 ms and the read timeout 30000 ms, the same values the other
        // factories use.
        conn.setConnectTimeout(9000);
        conn.setReadTimeout(30000);
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", client.requestFactory.buildUserAgent(client.context));

        conn.setRequestProperty("Cookie", request.cookie);
        // Make sure the shared holder exists
        if (AppContextHolder.instance == null) {
            AppContextHolder.instance = new AppContextHolder(client.context);
        }

        conn.setRequestProperty("Content-Type", "application/octet-stream");
        // The declared length of 0 matches the empty body, since no output stream is ever written.
        conn.setRequestProperty("Content-Length", "0");

        conn.setDoInput(true);
        conn.setDoOutput(true);

        return conn;
    }
}
