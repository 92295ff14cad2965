/*
 * Builds an unconnected HTTP GET connection for an API request, setting its URL, timeouts, user
 * agent, cookie and any hidden parameters as headers. The URL is built from the request after
 * build runs, passing false for registration requests and true for all others. Every header is
 * logged before returning. The request goes out only when the caller asks for the response code.
 */
package net.syronix.finteza.util.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import net.syronix.finteza.api.request.ApiRequest;
import net.syronix.finteza.api.request.RegistrationRequest;
import net.syronix.finteza.util.AppContextHolder;
import net.syronix.finteza.util.LogUtil;

public final class HttpGetConnectionFactory implements NetworkClient.dispatch {
    public final ApiRequest request;
    public final NetworkClient client;

    public HttpGetConnectionFactory(NetworkClient client, ApiRequest request) {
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

        LogUtil.log("[HTTP GET Request] Url: " + urlStr, LogUtil.LogLevel.HTTP_OPERATIONS);

        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(9 * 1000);
        conn.setReadTimeout(30 * 1000);
        conn.setUseCaches(false);

        conn.setRequestProperty("User-Agent", client.requestFactory.buildUserAgent(client.context));
        conn.setRequestProperty("Cookie", request.cookie);
        // Make sure the shared holder exists
        if (AppContextHolder.instance == null) {
            AppContextHolder.instance = new AppContextHolder(client.context);
        }

        // Hidden parameters travel as request headers rather than in the logged URL; an empty map
        // adds none.
        if (request.hiddenParams.size() > 0) {
            for (Map.Entry<String, String> param : request.hiddenParams.entrySet()) {
                conn.setRequestProperty(param.getKey(), param.getValue());
            }
        }

        LogUtil.log("[HTTP GET Request] Headers: ", LogUtil.LogLevel.HTTP_OPERATIONS);
        // getRequestProperties works only before the connection is made, so this logging must stay
        // ahead of any call that connects.
        for (Map.Entry<String, List<String>> header : conn.getRequestProperties().entrySet()) {
            LogUtil.log(header.getKey() + " : " + header.getValue(), LogUtil.LogLevel.HTTP_OPERATIONS);
        }
        return conn;
    }
}
