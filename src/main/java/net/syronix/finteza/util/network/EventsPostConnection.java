/*
 * Builds and sends a batched-event POST. The batch is applied to the RequestBuilder and its
 * payload is serialized to a UTF-8 JSON body. A signature header is added when a signing key is
 * stored, and the body is written before the connection is returned. Unlike the other factories,
 * the request is sent inside createConnection, so NetworkSender.send only reads the response. The
 * URL comes from the caller instead of being built from the request.
 */
package net.syronix.finteza.util.network;

import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.syronix.finteza.api.request.BatchEventRequest;
import net.syronix.finteza.api.request.RequestBuilder;
import net.syronix.finteza.util.AppContextHolder;
import net.syronix.finteza.util.LogUtil;
import net.syronix.finteza.util.Md5Util;

import org.json.JSONException;

/**
 * Factory method for creating an HttpURLConnection
 * for a POST request. Used with batched event requests.
 */
public final class EventsPostConnection implements ConnectionFactory {
    public final BatchEventRequest request;
    public final String url;
    public final NetworkSender sender;

    public EventsPostConnection(NetworkSender sender, BatchEventRequest request,
                                String url) {
        this.sender = sender;
        this.request = request;
        this.url = url;
    }

    @Override
    public HttpURLConnection createConnection() throws IOException, JSONException {
        final RequestBuilder builder = sender.requestBuilder;
        request.apply(builder);

        final String userAgent = sender.requestBuilder.buildUserAgent(sender.context);
        final String cookies = request.uniqQuery;

        // The body bytes are fixed here; later changes to request.params do not alter what is
        // written.
        final byte[] body = request.buildPayload(builder).json.toString().getBytes("UTF-8");

        // bodyStr and the later new String(body) calls decode with the platform default charset,
        // and the signature input is built from those strings.
        String bodyStr = new String(body);

        StringBuilder message = new StringBuilder();
        message.append("[POST Request] Url: ")
                .append(url)
                .append("\nUser-Agent: ")
                .append(userAgent)
                .append(" Cookies: ")
                .append(cookies)
                .append("\n");

        // The Body line is added to the log only when the body is not empty.
        if (!TextUtils.isEmpty(bodyStr)) {
            message.append("Body: ").append(bodyStr);
        }

        LogUtil.log(message.toString(), LogUtil.LogLevel.EVENTS);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);

        connection.setConnectTimeout(9000);
        connection.setReadTimeout(30000);

        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", userAgent);

        LogUtil.log("[EVENTS POST Request] Body: " + new String(body), LogUtil.LogLevel.EVENTS);
        connection.setRequestProperty("Content-Type", "application/json");
        // Content-Length is the byte count of the UTF-8 body, not its character count, so a
        // character such as "é" counts as two.
        connection.setRequestProperty("Content-Length",
                String.valueOf(body.length));

        String sigc;
        // The "signd" config value takes precedence. "signc" is used only when "signd" is empty,
        // and when both are empty no signature header is set.
        String sigd = sender.storage.getConfigValue("signd");
        if (TextUtils.isEmpty(sigd)) {
            sigc = sender.storage.getConfigValue("signc");
            if (!TextUtils.isEmpty(sigc)) {
                // The stored value must be at least 32 characters long. substring(32) keeps what
                // follows the first 32, so a 40-character value contributes its last 8 characters.
                String sigcEnd = sigc != null ? sigc.substring(32) : null;
                StringBuilder sb = new StringBuilder();
                sb.append(new String(body))
                        .append(sigc)
                        .append("SIGNATURE_SALT_PLACEHOLDER");
                String md5 = Md5Util.md5(sb.toString());
                // The signature is the MD5 of body + key + a fixed string, followed by that key
                // tail. It is sent as X-Track-Signc and also stored in request.params under
                // "signc".
                String sig = md5 + sigcEnd;
                connection.setRequestProperty("X-Track-Signc", sig);
                request.params.put("signc", sig);
            }
        } else {
            String sigdEnd = sigd != null ? sigd.substring(32) : null;
            StringBuilder sb = new StringBuilder();
            sb.append(new String(body))
                    .append(sigd)
                    .append("SIGNATURE_SALT_PLACEHOLDER");
            String md5 = Md5Util.md5(sb.toString());
            // The signature is built the same way from the "signd" value, sent as X-Track-Signd
            // and stored under "signd".
            String sig = md5 + sigdEnd;
            connection.setRequestProperty("X-Track-Signd", sig);
            request.params.put("signd", sig);
        }

        connection.setRequestProperty("Cookie", cookies);
        request.buildPayload(builder);

        if (AppContextHolder.instance == null) {
            AppContextHolder.instance = new AppContextHolder(sender.context);
        }
        // Writing the body sends the request, and the stream is closed before the connection is
        // returned so that send can read the response.
        connection.getOutputStream().write(body);
        connection.getOutputStream().close();
        return connection;
    }
}
