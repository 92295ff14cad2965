/*
 * Runs one HTTP exchange. send checks connectivity, asks a ConnectionFactory for a ready
 * connection and reads the status code. It then either hands the body to a ResponseHandler or
 * reports an error to it. The RequestBuilder and storage created here are shared with the
 * factories and handlers, which reach them through the sender's public fields. Every failure path
 * logs a message at the HTTP_OPERATIONS level and is reported through the handler's callbacks
 * instead of being thrown.
 */
package net.syronix.finteza.util.network;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import net.syronix.finteza.api.request.RequestBuilder;
import net.syronix.finteza.service.SessionInfo;
import net.syronix.finteza.util.LogUtil;
import net.syronix.finteza.util.NetworkUtils;
import net.syronix.finteza.util.SecureStorage;

import org.json.JSONException;

public final class NetworkSender {
    public final RequestBuilder requestBuilder;
    public final Context context;
    public final SecureStorage storage;

    public NetworkSender(Context context, SessionInfo info, SecureStorage storage) {
        this.context = context;
        requestBuilder = new RequestBuilder(info, storage);
        this.storage = storage;
    }

    /**
     * The handler runs before the log line, so a JSONException from it skips the log, and send
     * turns it into onError.
     */
    public static void deliverResponse(ResponseHandler handler, String data) throws JSONException {
        if (handler != null) {
            handler.onResponse(data);
        }

        LogUtil.log("[HTTP Response] Response: " + data, LogUtil.LogLevel.HTTP_OPERATIONS);
    }

    /**
     * Lines are joined without their line breaks, using the platform default charset. The reader
     * is closed only when reading finishes without an exception.
     */
    public static String readBody(HttpURLConnection connection) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

        StringBuffer response = new StringBuffer();
        String line;
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        reader.close();
        return response.toString();
    }

    public void send(ConnectionFactory factory, ResponseHandler handler) {
        // With no connection the factory is never called, so nothing is built or sent; the handler
        // only gets onNoConnection.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            String msg = "No connection. Skip sending.";
            if (handler != null) {
                handler.onNoConnection();
            }
            LogUtil.log(msg, LogUtil.LogLevel.HTTP_OPERATIONS);
            return;
        }

        int responseCode;
        try {
            HttpURLConnection connection = factory.createConnection();
            // getResponseCode opens the connection if the factory has not already sent the
            // request.
            responseCode = connection.getResponseCode();
            LogUtil.log("[HTTP Response] Code: " + responseCode, LogUtil.LogLevel.HTTP_OPERATIONS);
            switch (responseCode) {
                // Only 200 counts as success. Any other code, including other 2xx codes, goes to
                // onError with the status message.
                case HttpURLConnection.HTTP_OK:
                    deliverResponse(handler, readBody(connection));
                    break;
                default:
                    String msg = "Operation failed. Code: " + responseCode + " Message: " + connection.getResponseMessage();
                    if (handler != null) {
                        handler.onError(msg);
                    }
                    LogUtil.log(msg, LogUtil.LogLevel.HTTP_OPERATIONS);
            }

        } catch (JSONException e) {
            String msg = "Incorrect JSON. Message: " + e.getMessage();
            if (handler != null) {
                handler.onError(msg);
            }
            LogUtil.log(msg, LogUtil.LogLevel.HTTP_OPERATIONS);
        } catch (MalformedURLException e) {
            String msg = "Incorrect URL. Message: " + e.getMessage();
            if (handler != null) {
                handler.onError(msg);
            }
            LogUtil.log(msg, LogUtil.LogLevel.HTTP_OPERATIONS);
        } catch (ProtocolException e) {
            String msg = "Incorrect protocol. Message: " + e.getMessage();
            if (handler != null) {
                handler.onError(msg);
            }
            LogUtil.log(msg, LogUtil.LogLevel.HTTP_OPERATIONS);
        } catch (IOException e) {
            String msg = "Operation error. Message: " + e.getMessage();
            if (handler != null) {
                handler.onError(msg);
            }
            LogUtil.log(msg, LogUtil.LogLevel.HTTP_OPERATIONS);
        }
    }
}
