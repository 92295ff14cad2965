/*
 * Runs on the banner thread. On the first run it builds the NetworkSender, together with session
 * info and secure storage, and moves the status from 2 to 3. Every run then queues a
 * BannerRequestTask.
 */
package net.syronix.finteza.banner;

import android.content.Context;

import androidx.annotation.NonNull;

import net.syronix.finteza.service.SessionInfo;
import net.syronix.finteza.util.SecureStorage;
import net.syronix.finteza.util.network.NetworkSender;

/**
 * Banner loading task
 */
public final class BannerLoadTask implements Runnable {
    public final BannerState state;

    public BannerLoadTask(@NonNull BannerState state) {
        this.state = state;
    }

    @Override
    final public void run() {
        // Status 2: started, not yet initialized
        if (state.getStatus() == 2) {
            //Create network executor and its dependencies to execute
            // network requests
            Context context = state.getContext();
            String website = state.getWebsite();

            SessionInfo sessionInfo = new SessionInfo(context, website);

            SecureStorage storage = new SecureStorage(context);

            // Before this point getNetwork returns null, so request and show tasks depend on this
            // step having run.
            state.setNetwork(new NetworkSender(context, sessionInfo, storage));
            state.setStatus(3);
        }

        // Posting to the same handler, instead of running the request directly, keeps the request
        // behind any task already queued.
        BannerRequestTask requestTask = new BannerRequestTask(state);
        state.getHandler().post(requestTask);
    }
}
