/*
 * Callback base with three no-op methods; subclasses override only what they need.
 */
package net.syronix.finteza.util.network;

public class IHttpHandler {
    public void onSuccess(String response) {}
    public void onServerError(String message) {}
    public void onNetworkError(String message) {}
}
