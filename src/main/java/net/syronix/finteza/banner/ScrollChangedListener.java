/*
 * Rechecks banner visibility after every scroll of the view tree, and removes itself once
 * FintezaBannerView.checkVisibility reports completion, so later scrolls stop triggering checks.
 */
package net.syronix.finteza.banner;

import android.view.ViewTreeObserver;

public final class ScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener {

    public final BannerInfo info;
    public final FintezaBannerView view;

    public ScrollChangedListener(FintezaBannerView view, BannerInfo info) {
        this.view = view;
        this.info = info;
    }

    @Override
    public void onScrollChanged() {

        boolean complete = FintezaBannerView.checkVisibility(view, view, info);

        if (complete) {
            view.getViewTreeObserver().removeOnScrollChangedListener(this);
        }
    }
}
