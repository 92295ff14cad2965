/*
 * Builds the HTTP POST that uploads a batch of events as a JSON body, then logs, signs and writes
 * it before returning the connection. openConnection first builds the request and serializes its
 * payload once into UTF-8 bytes. Those bytes are reused for logging, for the signature and for the
 * written body. The signature comes from a key in the client's storage, with signd preferred over
 * signc; with neither key present, no signature header is set. Because the body is written and its
 * stream closed here, the caller only reads the response code and body.
 */
package net.syronix.finteza.util.network;

import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.syronix.finteza.api.request.BatchEventRequest;
import net.syronix.finteza.util.AppContextHolder;
import net.syronix.finteza.util.HashUtils;
import net.syronix.finteza.util.LogUtil;

public final class EventsPostConnectionFactory implements NetworkClient.dispatch {
    public final BatchEventRequest request;
    public final String url;
    public final NetworkClient client;

    public EventsPostConnectionFactory(NetworkClient client, BatchEventRequest request, String url) {
        this.client = client;
        this.request = request;
        this.url = url;
    }

    @Override
    public final HttpURLConnection openConnection() throws IOException {
        // Builds the request before its cookie and payload are read below.
        request.build(client.requestFactory);

        String userAgent = client.requestFactory.buildUserAgent(client.context);
        String cookie = request.cookie;
        byte[] reqData = request.toPayload(client.requestFactory).body.toString().getBytes("UTF-8");
        // The same bytes are decoded with the platform charset to form the string that is logged
        // and hashed.
        String payload = new String(reqData);

        StringBuilder logBuilder = new StringBuilder();
        logBuilder
            .append(String.format("[%s %s] Url: %s\nUser-Agent: %s Cookies: %s\n",
            "POST", "Request", url, userAgent, cookie));
        if (!TextUtils.isEmpty(payload)) {
            logBuilder.append("Body: ").append(payload);
        }
        LogUtil.log(logBuilder.toString(), LogUtil.LogLevel.EVENTS);

        URL newUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) newUrl.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(9 * 1000);
        conn.setReadTimeout(30 * 1000);
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", userAgent);

        LogUtil.log("[EVENTS POST Request] Body: " + new String(reqData), LogUtil.LogLevel.EVENTS);

        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Content-Length", String.valueOf(reqData.length));

        // Sign the body with the stored "signd" key, or else with the "signc" key
        String signd = client.storage.get("signd");

        if (!TextUtils.isEmpty(signd)) {
            // The key needs at least 32 characters, and its remainder from index 32 becomes the
            // suffix, so a 40-character key adds 8 characters after the hash.
            String hashd = signd != null ? signd.substring(32) : null;
            String temphash = HashUtils.hash(payload + signd + "YOUR_SIGNATURE_SALT");
            String hash = temphash + hashd;

            conn.setRequestProperty("X-Track-Signd", hash);
            // The same signature value is also stored under signd in the request params.
            request.params.put("signd", hash);
        } else {
            String signc = client.storage.get("signc");
            if (!TextUtils.isEmpty(signc)) {
                // The signc key has the same 32-character requirement, and its tail from index 32
                // is appended to the hash in the same way.
                String hashc = signc != null ? signc.substring(32) : null;
                String temphash = HashUtils.hash(payload + signc + "YOUR_SIGNATURE_SALT");
                String hash = temphash + hashc;

                conn.setRequestProperty("X-Track-Signc", hash);
                request.params.put("signc", hash);
            }
        }

        conn.setRequestProperty("Cookie", cookie);
        request.toPayload(client.requestFactory);
        // Make sure the shared holder exists
        if (AppContextHolder.instance == null) {
            AppContextHolder.instance = new AppContextHolder(client.context);
        }

        // Writing the body sends it, and closing the stream completes the upload before the
        // connection is handed back to send.
        conn.getOutputStream().write(reqData);
        conn.getOutputStream().close();

        return conn;
    }
}
