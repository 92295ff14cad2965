/*
 * Mutable state shared by the banner view and all of its tasks: zone, website, the network sender,
 * the background thread and handler, visibility, timing and a numeric status. The status moves
 * from 1 to 2 in load(), to 3 once networking is set up, and between 3 and 4 depending on
 * visibility; onFail returns it to 1. The fields are public but are set only through
 * package-private setters in the shown code.
 */
package net.syronix.finteza.banner;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import net.syronix.finteza.util.SecureStorage;
import net.syronix.finteza.util.network.NetworkSender;

/**
 * Holds the state of a {@link FintezaBannerView}.
 */
public final class BannerState {
    public final Context context;
    /**
     * One SecureStorage per state; the response handler gets the device uid from it.
     */
    public final SecureStorage storage;

    /**
     * Null until set when the state is built from XML attributes.
     */
    public String zoneId;
    public String website;
    public NetworkSender network;

    public FintezaBannerView banner;

    public boolean visible = false;

    public HandlerThread thread;
    public Handler handler;

    /**
     * 0 means never shown, so the first rotation check always passes.
     */
    public long lastShownTime = 0L;

    /**
     * 600000 ms is 10 minutes, the same default applyAttributes uses.
     */
    public long rotationTime = 600000L;

    // 1 - initial or failed, 2 - started, 3 - ready to request, 4 - waiting for visibility
    public int status = 1;

    /**
     * Used when zone id and website are set later, e.g. from XML attributes
     */
    public BannerState(@NonNull Context context) {
        this.context = context;
        this.storage = new SecureStorage(context);
    }

    public BannerState(@NonNull Context context,
                       @NonNull String zoneId,
                       @NonNull String website) {
        this.context = context;
        this.zoneId = zoneId;
        this.website = website;
        this.storage = new SecureStorage(context);
    }

    @NonNull
    Context getContext() {
        return context;
    }

    @NonNull
    SecureStorage getStorage() {
        return storage;
    }

    void setBanner(@NonNull FintezaBannerView banner) {
        this.banner = banner;
    }

    @NonNull
    FintezaBannerView getBanner() {
        return banner;
    }

    NetworkSender getNetwork() {
        return this.network;
    }

    void setNetwork(@NonNull NetworkSender sender) {
        this.network = sender;
    }

    String getZoneId() {
        return this.zoneId;
    }

    void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    String getWebsite() {
        return this.website;
    }

    void setWebsite(String website) {
        this.website = website;
    }

    boolean isVisible() {
        return visible;
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }

    void setThread(@NonNull HandlerThread thread) {
        this.thread = thread;
    }

    void setHandler(@NonNull Handler handler) {
        this.handler = handler;
    }

    @NonNull
    Handler getHandler() {
        return this.handler;
    }

    long getLastShownTime() {
        return lastShownTime;
    }

    void setLastShownTime(long lastShownTime) {
        this.lastShownTime = lastShownTime;
    }

    long getRotationTime() {
        return rotationTime;
    }

    void setRotationTime(long rotationTime) {
        this.rotationTime = rotationTime;
    }

    int getStatus() {
        return status;
    }

    void setStatus(int status) {
        this.status = status;
    }

    /**
     * Needs both thread and handler to be set; applyAttributes does this at construction. Pending
     * callbacks are cleared before quitting so that queued requests are dropped.
     */
    public final void stopThread() {
        handler.removeCallbacksAndMessages(null);
        thread.quit();
    }
}
