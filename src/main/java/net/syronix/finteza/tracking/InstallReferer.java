/*
 * Reads install referrer details through the Play Install Referrer library and passes them to a
 * caller's handler. getAsync starts a connection, and the listener's setup callback picks, by
 * response code, whether to fetch the details. getInfo then reads the details, ends the connection
 * and calls onSuccess. On any failure the handler is never called and only an error is logged, so
 * callers must not wait on it.
 */
package net.syronix.finteza.tracking;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import net.syronix.finteza.util.LogUtil;

public class InstallReferer {
    /**
     * Both timestamps are in seconds, as ReferrerDetails reports them.
     */
    public static class Info {
        public String referrer;
        public long referrerClick;
        public long installBegin;

        public Info(String referrer, long referrerClick, long installBegin) {
            this.referrer = referrer;
            this.referrerClick = referrerClick;
            this.installBegin = installBegin;
        }
    }

    public interface RefererHandler {
        void onSuccess(InstallReferer.Info info);
    }

    /**
     * Returns at once; the handler runs later from the library's callback, and only when the
     * details were read. The client is built with the application context rather than the context
     * passed in.
     */
    public static void getAsync(Context context, final RefererHandler refererHandler) {
        try {
            final InstallReferrerClient client = InstallReferrerClient.newBuilder(context.getApplicationContext()).build();
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // OK, FEATURE_NOT_SUPPORTED and SERVICE_UNAVAILABLE all still try getInfo,
                    // whose catch handles a failed read. SERVICE_DISCONNECTED and DEVELOPER_ERROR
                    // only log, and any other code falls through with no action.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            getInfo();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            LogUtil.error("Google Play Feature not supported");
                            getInfo();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                            LogUtil.error("Install Referer service disconnected");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                            LogUtil.error("Install Referer developer error");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            LogUtil.error("Google Play Service unavailable");
                            getInfo();
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }

                // The connection is ended before the handler runs, so the handler cannot use the
                // client. RemoteException and IllegalStateException also end the connection and
                // log the message; other exceptions propagate out of the callback.
                private void getInfo() {
                    try {
                        ReferrerDetails details = client.getInstallReferrer();
                        Info info = new Info(details.getInstallReferrer(), details.getReferrerClickTimestampSeconds(), details.getInstallBeginTimestampSeconds());
                        client.endConnection();
                        refererHandler.onSuccess(info);
                    } catch (RemoteException | IllegalStateException e) {
                        client.endConnection();
                        LogUtil.error(e.getMessage());
                    }
                }
            });
        } catch (Throwable e) {
            // Catching Throwable rather than Exception also traps Errors raised while building or
            // starting the client; all of them are only logged.
            LogUtil.error("Exception in InstallReferer. " + e.getMessage());
        }
    }
}
