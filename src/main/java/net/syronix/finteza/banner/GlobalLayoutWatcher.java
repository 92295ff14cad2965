/*
 * Listens for layout passes on the banner view and checks on each one whether it is on screen. On
 * the first pass that finds it visible, checkVisibility posts the show report and the watcher
 * removes itself, so this watcher reports at most one show.
 */
package net.syronix.finteza.banner;

import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

public final class GlobalLayoutWatcher
    implements ViewTreeObserver.OnGlobalLayoutListener {

    final public FintezaBannerView view;
    final public BannerInfo info;

    public GlobalLayoutWatcher(@NonNull FintezaBannerView view,
                               @NonNull BannerInfo info) {
        super();

        this.view = view;
        this.info = info;
    }

    @SuppressWarnings("deprecation")
    @Override
    final public void onGlobalLayout() {
        boolean visibleNow =
            FintezaBannerView.checkVisibility(view, view, info);

        if (visibleNow) {
            ViewTreeObserver observer = view.getViewTreeObserver();
            // Uses the deprecated listener-removal name, hence the SuppressWarnings annotation.
            observer.removeGlobalOnLayoutListener(this);
        }
    }
}
