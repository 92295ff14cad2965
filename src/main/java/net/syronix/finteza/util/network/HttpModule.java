/*
 * Sends HTTP requests through HttpURLConnection and reports each outcome to an IHttpHandler. Each
 * public send method wraps its connection setup in an HttpTask and hands it to process. process
 * checks connectivity first, then calls createConnection and reads the status code. A 200 body
 * goes to onSuccess, while any other code, or a JSON or I/O exception, goes to onServerError. The
 * RequestFactory built from the shared Config prepares parameters and URLs and parses the
 * post-install reply. Event batches are posted as JSON, optionally signed with a header chosen by
 * the Config.
 */
package net.syronix.finteza.util.network;

import android.content.Context;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import net.syronix.finteza.api.request.PacketEventsRequest;
import net.syronix.finteza.api.request.PostInstallRequest;
import net.syronix.finteza.api.request.Request;
import net.syronix.finteza.api.request.RequestFactory;
import net.syronix.finteza.service.Config;
import net.syronix.finteza.util.AppUtil;
import net.syronix.finteza.util.CryptoUtil;
import net.syronix.finteza.util.LogUtil;
import net.syronix.finteza.util.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpModule {
    private Context context;
    private RequestFactory requestFactory;

    private final Config config;

    /** Connect timeout in milliseconds */
    private static final int CONNECT_TIMEOUT_MILLIS = 9 * 1000;
    /** Read timeout in milliseconds */
    private static final int READ_TIMEOUT_MILLIS = 30 * 1000;

    @VisibleForTesting
    public static class Method {
        public static final String GET = "GET";
        public static final String POST = "POST";
    }

    /**
     * Octet-stream is used for the empty post-install POST, and JSON is used for event batches.
     */
    @VisibleForTesting
    public static class ContentType {
        public static final String OCTET_STREAM = "application/octet-stream";
        public static final String JSON = "application/json";
    }

    /**
     * At most one of the two signature headers is set on a request, as decided in send.
     */
    @VisibleForTesting
    public static class Header {
        public static final String USER_AGENT = "User-Agent";
        public static final String COOKIE = "Cookie";
        public static final String CONTENT_LENGTH = "Content-Length";
        public static final String CONTENT_TYPE = "Content-Type";
        public static final String TRACK_SIGN_C = "X-Track-Signc";
        public static final String TRACK_SIGN_D = "X-Track-Signd";
        public static final String REFERER = "Referer";
        public static final String ACCEPT_ENCODING = "Accept-Encoding";
    }

    /** Constructor, set context */
    public HttpModule(Context context, Config config) {
        this.context = context;
        this.config = config;
        requestFactory = new RequestFactory(config);
    }

    /**
     * The handler may be null, in which case outcomes are only logged, so callers may pass a
     * handler that ignores results.
     */
    @VisibleForTesting
    public void process(HttpTask item, IHttpHandler handler) {
        // Checking connectivity before createConnection means no request parameters are processed
        // and no socket is opened while offline; the handler gets onNetworkError instead.
        boolean hasConnection = NetworkUtil.hasConnection(context);
        if (!hasConnection) {
            onNetworkError(handler, "No connection. Skip sending.");
            return;
        }

        try {
            HttpURLConnection connection = item.createConnection();
            // getResponseCode connects implicitly, so for GET this is where the request is
            // actually sent; send has already written its body inside createConnection.
            int responseCode = connection.getResponseCode();
            LogUtil.log("[HTTP Response] Code: " + responseCode, Log.DEBUG);

            // Only exactly 200 counts as success: a 201 or 204 is routed to onServerError with its
            // code and message.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                onSuccess(handler, getResponseString(connection));
            } else {
                onServerError(handler, "Operation failed. Code: " + responseCode
                        + " Message: " + connection.getResponseMessage());
            }
        } catch (JSONException e) {
            onServerError(handler, "Incorrect JSON. Message: " + e.getMessage());
        } catch (MalformedURLException e) {
            onServerError(handler, "Incorrect URL. Message: " + e.getMessage());
        } catch (ProtocolException e) {
            onServerError(handler, "Incorrect protocol. Message: " + e.getMessage());
        } catch (IOException e) {
            onServerError(handler, "Operation error. Message: " + e.getMessage());
        }
    }

    /**
     * Each of these three helpers tolerates a null handler and logs the message after any
     * callback.
     */
    private void onSuccess(IHttpHandler handler, String message) {
        if (handler != null) {
            handler.onSuccess(message);
        }
        LogUtil.log("[HTTP Response] Response: " + message, Log.DEBUG);
    }

    private void onNetworkError(IHttpHandler handler, String message) {
        if (handler != null) {
            handler.onNetworkError(message);
        }
        LogUtil.log(message, Log.DEBUG);
    }

    private void onServerError(IHttpHandler handler, String message) {
        if (handler != null) {
            handler.onServerError(message);
        }
        LogUtil.log(message, Log.DEBUG);
    }

    /**
     * The outcome goes to request.handler, and the Cookie header is read from the passed request
     * rather than from the value returned by processRequestParams.
     */
    public void sendGet(final Request request) {
        process(new HttpTask() {
            @Override
            public HttpURLConnection createConnection() throws IOException {
                Request req = (Request) requestFactory.processRequestParams(request);
                String url = requestFactory.buildUrl(req);

                LogUtil.log("[HTTP GET Request] Url: " + url, Log.DEBUG);
                HttpURLConnection connection = getHttpURLConnection(url);
                connection.setRequestMethod(Method.GET);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                connection.setUseCaches(false);
                connection.setRequestProperty(Header.USER_AGENT, AppUtil.getKey10(context));
                connection.setRequestProperty(Header.COOKIE, request.getSomeVal());
                return connection;
            }
        }, request.handler);
    }

    /**
     * Posts with an empty body: Content-Length is 0 and nothing is written to the output stream.
     */
    public void sendPostInstall() {
        final PostInstallRequest request = new PostInstallRequest();
        process(new HttpTask() {
            @Override
            public HttpURLConnection createConnection() throws IOException {
                Request req = (Request) requestFactory.processRequestParams(request);
                String url = requestFactory.buildUrl(req);

                LogUtil.log("[HTTP POST Request] Url: " + url, Log.DEBUG);
                HttpURLConnection connection = getHttpURLConnection(url);
                connection.setRequestMethod(Method.POST);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                connection.setUseCaches(false);
                connection.setRequestProperty(Header.USER_AGENT, AppUtil.getKey10(context));
                connection.setRequestProperty(Header.COOKIE, request.getSomeVal());
                connection.setRequestProperty(Header.CONTENT_TYPE, ContentType.OCTET_STREAM);
                connection.setRequestProperty(Header.CONTENT_LENGTH, "0");

                connection.setDoInput(true);
                connection.setDoOutput(true);

                return connection;
            }
        }, new IHttpHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    // A malformed reply is caught and logged here, so it never reaches
                    // onServerError.
                    requestFactory.parseJson(new JSONObject(response));
                } catch (JSONException e) {
                    LogUtil.error(e.getMessage());
                }
            }
        });
    }

    public void send(final PacketEventsRequest request) {
        // The URL is built eagerly, so buildUrl runs even when process later skips the send for
        // lack of a connection.
        final String url = requestFactory.buildUrl(request);

        process(new HttpTask() {
            @Override
            public HttpURLConnection createConnection() throws IOException, JSONException {
                requestFactory.processRequestParams(request);
                String userAgent = AppUtil.getKey10(context);
                String cookie = request.getSomeVal();
                // The body bytes are computed once and reused for the log, the signature,
                // Content-Length and the write, so all four agree.
                byte[] body = request.getBodyBytes(requestFactory);
                String bodyStr = new String(body);

                String log = getHttpRequestLog(Method.POST, url, userAgent, cookie, bodyStr);
                LogUtil.log(log, Log.VERBOSE);

                HttpURLConnection connection = getHttpURLConnection(url);
                connection.setRequestMethod(Method.POST);
                connection.setDoOutput(true);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                connection.setUseCaches(false);
                connection.setRequestProperty(Header.USER_AGENT, userAgent);
                LogUtil.log("[EVENTS POST Request] Body: " + new String(body), Log.VERBOSE);
                connection.setRequestProperty(Header.CONTENT_TYPE, ContentType.JSON);
                connection.setRequestProperty(Header.CONTENT_LENGTH, String.valueOf(body.length));

                // has1 takes precedence over has2, and if neither holds, no signature header is
                // sent.
                if (config.has1()) {
                    String signature = CryptoUtil.getHash(body, config.key_6);
                    connection.setRequestProperty(Header.TRACK_SIGN_D, signature);
                } else if (config.has2()) {
                    String signature = CryptoUtil.getHash(body, config.key_5);
                    connection.setRequestProperty(Header.TRACK_SIGN_C, signature);
                }

                connection.setRequestProperty(Header.COOKIE, cookie);
                // The body is written only after every request property is set, because
                // HttpURLConnection rejects header changes once the connection is open.
                connection.getOutputStream().write(body);
                connection.getOutputStream().close();

                return connection;
            }
        }, new IHttpHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtil.log("[HTTP POST] Response: " + response, Log.VERBOSE);
                for (Request req : request.getRequests()) {
                    if (req.handler != null) {
                        req.handler.onSuccess(response);
                    }
                }
            }
        });
    }

    /**
     * Example: ("POST", "u", "ua", "c", "") gives "[POST Request] Url: u\nUser-Agent: ua Cookies:
     * c\n" with no Body part, since an empty or null body is skipped.
     */
    private static String getHttpRequestLog(String method, String url, String userAgent, String cookie, String body) {
        StringBuilder logBuilder = new StringBuilder();
        String logFormatted = String.format("[%s %s] Url: %s\nUser-Agent: %s Cookies: %s\n", method, "Request", url, userAgent, cookie);
        logBuilder.append(logFormatted);
        if (!TextUtils.isEmpty(body)) {
            logBuilder.append("Body: ").append(body);
        }
        return logBuilder.toString();
    }

    private static String logHttpResponseLog(String method, String url, String response) {
        return String.format("[%s %s]\nUrl: %s\nBody: %s", method, "Response", url, response);
    }

    @VisibleForTesting
    public static HttpURLConnection getHttpURLConnection(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        return connection;
    }

    /**
     * Lines are joined without separators, so a body "{\n\"a\":1\n}" comes back as "{\"a\":1}".
     */
    private String getResponseString(HttpURLConnection connection) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

        return response.toString();
    }

    /**
     * Implementations return a fully configured connection whose response has not been read;
     * process calls createConnection once per send.
     */
    @VisibleForTesting
    public interface HttpTask {
        HttpURLConnection createConnection() throws IOException, JSONException;
    }
}
