/*
 * Supplies a ready HttpURLConnection for NetworkSender.send to execute and read.
 */
package net.syronix.finteza.util.network;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

public interface ConnectionFactory {
    HttpURLConnection createConnection() throws IOException, JSONException;
}
