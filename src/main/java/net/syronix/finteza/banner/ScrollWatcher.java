/*
 * Listens for scroll changes and checks on each one whether the banner has come on screen. On the
 * first scroll that finds it visible, the show report is posted and the watcher removes itself, so
 * it reports at most one show.
 */
package net.syronix.finteza.banner;

import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

public final class ScrollWatcher
    implements ViewTreeObserver.OnScrollChangedListener {

    final public FintezaBannerView view;
    final public BannerInfo info;

    public ScrollWatcher(@NonNull FintezaBannerView view,
                         @NonNull BannerInfo info) {
        super();

        this.view = view;
        this.info = info;
    }

    @Override
    final public void onScrollChanged() {
        boolean visibleNow =
            FintezaBannerView.checkVisibility(view, view, info);

        if (visibleNow) {
            ViewTreeObserver observer = view.getViewTreeObserver();
            observer.removeOnScrollChangedListener(this);
        }
    }
}
