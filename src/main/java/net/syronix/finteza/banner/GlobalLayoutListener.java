/*
 * Rechecks banner visibility on each layout pass of the view tree, and unregisters itself once
 * FintezaBannerView.checkVisibility reports the check as complete.
 */
package net.syronix.finteza.banner;

import android.view.ViewTreeObserver;

public final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final BannerInfo info;
    public final FintezaBannerView view;

    public GlobalLayoutListener(FintezaBannerView view, BannerInfo info) {
        this.view = view;
        this.info = info;
    }

    @Override
    public void onGlobalLayout() {

        boolean complete = FintezaBannerView.checkVisibility(view, view, info);

        if (complete) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }
}
