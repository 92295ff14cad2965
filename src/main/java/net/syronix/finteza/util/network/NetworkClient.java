/*
 * Sends a request through a pluggable connection opener and routes the outcome to a response
 * handler. send checks connectivity, asks the opener for a connection and reads the status code.
 * On HTTP 200 it reads the whole body and hands it to the handler; any other code or exception
 * becomes an error message. The request builder, context and storage held here are read by the
 * opener factories through this client's public fields. A null handler is allowed, and then
 * outcomes are only logged.
 */
package net.syronix.finteza.util.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import net.syronix.finteza.api.request.RequestBuilder;
import net.syronix.finteza.service.SdkConfig;
import net.syronix.finteza.util.LogUtil;
import net.syronix.finteza.util.NetworkUtils;
import net.syronix.finteza.util.UniqueIdProvider;

import org.json.JSONException;

public final class NetworkClient {
    public final RequestBuilder requestFactory;
    public final Context context;
    public final UniqueIdProvider storage;

    @VisibleForTesting
    public NetworkClient(Context context, SdkConfig config, @NonNull UniqueIdProvider storage) {
        this.context = context;
        this.requestFactory = new RequestBuilder(config, storage);
        this.storage = storage;
    }

    public static void deliverResponse(ResponseHandler handler, String response) throws JSONException {
        // The handler runs before the log line, so a JSONException it throws skips the log and
        // propagates to send.
        if (handler != null) handler.onResponse(response);
        LogUtil.log("[HTTP Response] Response: " + response, LogUtil.LogLevel.HTTP_OPERATIONS);
    }

    public static String readResponse(HttpURLConnection conn) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
        String output;
        StringBuffer sb = new StringBuffer();
        // Lines are joined without separators, so line breaks in the body are lost, and the stream
        // is decoded with the platform charset.
        while ((output = br.readLine()) != null) {
            sb.append(output);
        }
        br.close();

        return sb.toString();
    }

    /**
     * Without a connection it calls onNoConnection and opens nothing. Only HTTP 200 counts as
     * success. Any other code, such as 204, goes to onError with the code and message.
     */
    @VisibleForTesting
    public final void send(dispatch opener, ResponseHandler handler) {
        if (!NetworkUtils.isNetworkConnected(context)) {
            if (handler != null) handler.onNoConnection();
            LogUtil.log("No connection. Skip sending.", LogUtil.LogLevel.HTTP_OPERATIONS);
            return;
        }

        String message;
        try {
            HttpURLConnection conn = opener.openConnection();
            // getResponseCode performs the request if the opener has not already sent it.
            int resID = conn.getResponseCode();
            LogUtil.log("[HTTP Response] Code: " + resID, LogUtil.LogLevel.HTTP_OPERATIONS);

            if (resID == HttpURLConnection.HTTP_OK) {
                deliverResponse(handler, readResponse(conn));
                return;
            }

            message = "Operation failed. Code: " + resID
                + " Message: " + conn.getResponseMessage();
            if (handler != null) {
                handler.onError(message);
            }
            LogUtil.log(message, LogUtil.LogLevel.HTTP_OPERATIONS);
            return;
        } catch (JSONException e) {
            message = "Incorrect JSON. Message: " + e.getMessage();
            if (handler == null) {
                LogUtil.log(message, LogUtil.LogLevel.HTTP_OPERATIONS);
                return;
            }
        } catch (MalformedURLException e) {
            message = "Incorrect URL. Message: " + e.getMessage();
            if (handler == null) {
                LogUtil.log(message, LogUtil.LogLevel.HTTP_OPERATIONS);
                return;
            }
        } catch (ProtocolException e) {
            message = "Incorrect protocol. Message: " + e.getMessage();
            if (handler == null) {
                LogUtil.log(message, LogUtil.LogLevel.HTTP_OPERATIONS);
                return;
            }
        } catch (IOException e) {
            message = "Operation error. Message: " + e.getMessage();
            if (handler == null) {
                LogUtil.log(message, LogUtil.LogLevel.HTTP_OPERATIONS);
                return;
            }
        }

        // This is reached only from a catch block with a non-null handler, so the error goes to
        // the handler and is then logged.
        handler.onError(message);
        LogUtil.log(message, LogUtil.LogLevel.HTTP_OPERATIONS);
    }

    /**
     * Each factory implements this to build and return a configured connection, and send calls it
     * once per request.
     */
    @VisibleForTesting
    public interface dispatch { HttpURLConnection openConnection() throws IOException; }
}
