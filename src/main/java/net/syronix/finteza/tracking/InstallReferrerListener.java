/*
 * Handles the result of connecting to the Play install-referrer service and turns it into referrer
 * data on the shared session before tracking starts. On OK, SERVICE_UNAVAILABLE and
 * FEATURE_NOT_SUPPORTED, it closes the client and writes referrer, click time and install time
 * into the owning service's SessionInfo. It then queues a StartupRunnable on that service's
 * executor. DEVELOPER_ERROR, SERVICE_DISCONNECTED and unlisted codes only log or do nothing, so no
 * startup is queued from here. When the referrer API is unsupported, the referrer string is built
 * from the installer package instead.
 */
package net.syronix.finteza.tracking;

import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import net.syronix.FintezaService;
import net.syronix.StartupRunnable;
import net.syronix.ReferrerHolder;
import net.syronix.finteza.service.SessionInfo;
import net.syronix.finteza.util.DeviceUtil;
import net.syronix.finteza.util.LogUtil;

public final class InstallReferrerListener implements InstallReferrerStateListener {
    /**
     * Used only for the installer lookup; session updates go through
     * holder.task.service.
     */
    public final FintezaService service;
    public final InstallReferrerClient client;
    public final ReferrerHolder holder;

    /**
     * Empty, so a connection dropped after setup triggers no retry and no logging.
     */
    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                readInstallReferrer();
                break;
            case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                LogUtil.error("Install Referer developer error");
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                LogUtil.error("Install Referer service disconnected");
                break;
            // Still tries a read after the unavailable code; if that read throws, the error is only
            // logged and startup is not queued.
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                LogUtil.error("Google Play Service unavailable");
                readInstallReferrer();
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // Kept when no installer is recorded; the com.android.vending installer maps to
                // google-play and any other installer name is used as is.
                String source = "external-apk";
                try {
                    PackageManager packageManager = service.getPackageManager();
                    if (packageManager != null) {
                        String installer = packageManager.getInstallerPackageName(service.getPackageName());
                        if (installer != null) {
                            source = "com.android.vending".equals(installer) ? "google-play" : installer;
                        }
                    }
                } catch (IllegalArgumentException ex) {
                    // Example: if the package name is unknown the lookup throws, source becomes
                    // null and String.format writes utm_source=null.
                    source = null;
                }
                // Unlike DeviceUtil.getUtmSource, this form carries no utm_campaign part.
                String referrer = String.format("utm_source=%1$s&utm_medium=organic", source);

                client.endConnection();
                FintezaService fintezaService = holder.task.service;
                SessionInfo sessionInfo = fintezaService.config;
                sessionInfo.referrer = referrer;
                // Both times are zeroed because this path has no referrer timestamps to report.
                sessionInfo.referrerClickTime = 0L;
                sessionInfo.installBeginTime = 0L;
                // Queued only after the session fields are set, so StartupRunnable sees the
                // derived referrer.
                fintezaService.scheduler.execute(new StartupRunnable(holder));
                break;
        }
    }

    /**
     * Reads the details once, closes the connection, then stores the referrer string and both
     * timestamps, which are in seconds; it needs the client connected by a prior setup.
     */
    public void readInstallReferrer() {
        try {
            ReferrerDetails response = client.getInstallReferrer();

            String referrer = response.getInstallReferrer();
            long referrerClickTimeSeconds = response.getReferrerClickTimestampSeconds();
            long installBeginTimeSeconds = response.getInstallBeginTimestampSeconds();

            // End the connection
            client.endConnection();
            SessionInfo sessionInfo = holder.task.service.config;
            // A null referrer is replaced by the installer-derived string, while the reported
            // timestamps are kept as they are.
            if (referrer == null) {
                // Fall back to a source derived from the installer package
                referrer = DeviceUtil.getUtmSource(sessionInfo.context);
            }
            sessionInfo.referrer = referrer;
            sessionInfo.referrerClickTime = referrerClickTimeSeconds;
            sessionInfo.installBeginTime = installBeginTimeSeconds;

            holder.task.service.scheduler.execute(new StartupRunnable(holder));

        } catch (RemoteException | IllegalStateException e) {
            // On failure, also when the client never connected, the connection is ended, nothing
            // is written to the session and no StartupRunnable is queued.
            client.endConnection();
            LogUtil.error(e.getMessage());
        }
    }

    public InstallReferrerListener(FintezaService service, InstallReferrerClient client, ReferrerHolder holder) {
        this.service = service;
        this.client = client;
        this.holder = holder;
    }
}
