/*
 * Hosts a banner inside a FrameLayout and drives its life cycle through a shared BannerState.
 * Construction reads the zone, website and rotation time, then starts a background HandlerThread.
 * load() posts BannerLoadTask to that thread; it chains into BannerRequestTask, whose response
 * comes back through onLoaded. showBanner then runs on the UI thread and either decodes an image
 * off-thread and adds layout and scroll watchers that report the show once the view is on screen,
 * or loads a page into a WebView. When the window is hidden the background thread stops; when it
 * is shown again a new thread starts, and the zone is requested again once the rotation time has
 * passed.
 */
package net.syronix.finteza.banner;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.syronix.finteza.R;

public class FintezaBannerView extends FrameLayout implements HandleBannerListener {
    public static final String BANNER_GO_LINK = "https://content.finteza.com/go";
    /**
     * Shared with every task, handler and watcher made for this view; its status field decides
     * what load, request and visibility events may do.
     */
    public final BannerState bannerState;

    public ImageView imageView; // shows image banners
    /**
     * Set only by the two WebView branches of showBanner; the pass-through methods further down do
     * nothing while it is still null.
     */
    public WebView webView;

    /**
     * Window visibility state, changed from onWindowVisibilityChanged
     * <p>
     * 1 - window hidden, 2 - window visible
     */
    public int windowState = 1;

    /**
     * Path for views created in code: the zone and website come from the arguments, and the
     * rotation time stays at the BannerState default of 600000 ms.
     */
    public FintezaBannerView(@NonNull Context context,
                             @NonNull String zoneId,
                             @NonNull String website) {
        super(context);
        bannerState = new BannerState(context, zoneId, website);
        applyAttributes(null, bannerState);
    }

    /**
     * Inflation path: the zone, website and rotation time are read from the view's styleable
     * attributes in applyAttributes.
     */
    public FintezaBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bannerState = new BannerState(context);
        applyAttributes(attrs, bannerState);
    }

    public FintezaBannerView(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bannerState = new BannerState(context);
        applyAttributes(attrs, bannerState);
    }

    /**
     * Converts the banner height to pixels, for example 50 × density 2.0 = 100 px, and stretches
     * the width to the parent. It needs layout params that already exist, so the view must have
     * been added to a parent first.
     */
    private void setScaledLayoutParams(@NonNull BannerInfo info) {
        int height = (int) (info.height * info.density);
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = height;
        setLayoutParams(params);
    }

    /**
     * Reports whether the view overlaps the screen. When it does, it also posts a BannerShowTask
     * to the banner thread, so each call that returns true sends one show request.
     */
    public static boolean checkVisibility(FintezaBannerView bannerView,
                                          View view,
                                          BannerInfo bannerInfo) {
        boolean localViewVisible = view.isShown();
        if (localViewVisible) {
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            DisplayMetrics metrics = view.getContext()
                .getResources()
                .getDisplayMetrics();
            int screenHeight = metrics.heightPixels;
            int screenWidth = metrics.widthPixels;
            Rect withinScreen = new Rect(0, 0, screenWidth, screenHeight);
            // intersect clips rect to the screen and returns false when they do not overlap. For
            // example, a view at y 2000–2150 on a 1080×1920 screen gives false.
            localViewVisible = rect.intersect(withinScreen);
        }

        // The show report is posted to the background handler because BannerShowTask does network
        // I/O.
        if (localViewVisible) {
            BannerState state = bannerView.bannerState;
            BannerShowTask showTask = new BannerShowTask(state, bannerInfo);
            state.getHandler().post(showTask);
        }

        return localViewVisible;
    }

    /**
     * Applies attributes to banner view and sets it up
     *
     * @param attrs      attributes to apply, may be null
     * @param state      state to fill from the attributes
     */
    public final void applyAttributes(AttributeSet attrs, BannerState state) {
        if (attrs != null) {
            Context context = getContext();
            TypedArray styledAttrs;
            styledAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.FintezaBannerView);

            String zoneId = styledAttrs.getString(
                R.styleable.FintezaBannerView_zoneId);

            String website = styledAttrs.getString(
                R.styleable.FintezaBannerView_website);

            state.setZoneId(zoneId);
            state.setWebsite(website);

            int seconds;
            seconds = styledAttrs.getInt(R.styleable.FintezaBannerView_rotationTime, 0);
            styledAttrs.recycle();

            // The attribute is in seconds; 30 becomes 30000 ms, and a missing or non-positive
            // value falls back to 10 minutes (600000 ms).
            if (seconds > 0) {
                long rotationTime = seconds * 1000;
                state.setRotationTime(rotationTime);
            } else {
                long defaultRotationTime = 10 * 60 * 1000; // 10 minutes
                state.setRotationTime(defaultRotationTime);
            }
        }

        // Lets the response handler find this view through the state and call onLoaded or onFail.
        state.setBanner(this);

        // Every construction starts its own thread. Tasks posted through getHandler run there in
        // order, which is what lets BannerLoadTask finish its setup before BannerRequestTask runs.
        HandlerThread thread = new HandlerThread("BannerThread");
        state.setThread(thread);
        thread.start();

        state.setHandler(new Handler(thread.getLooper()));

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    /**
     * Returns without doing anything unless the banner has both a show URL and a click URL.
     */
    public final void loadImage(final BannerInfo bannerInfo) {
        /* Get url to load image from */
        final String showUrl = bannerInfo.getShowUrl();
        final String goUrl = bannerInfo.getGoUrl();

        boolean invalid = (showUrl == null || goUrl == null);
        if (invalid) {
            return;
        }

        // Downloading and decoding must stay off the UI thread. The decoded bitmap is then handed
        // to the main looper, because showBitmap touches views.
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(() -> {
            try {
                /* Open image url and decode the stream to the bitmap */
                URL url = new URL(showUrl);
                InputStream img = url.openStream();
                Bitmap bmp = BitmapFactory.decodeStream(img);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> showBitmap(bmp, goUrl, bannerInfo));
            } catch (IOException ignored) {
                // Ignore exception
            }
        });
        // The thread ends once the task is done, so rotating banners leave no idle threads.
        exec.shutdown();
    }

    /**
     * A null bitmap, meaning decoding failed, leaves the view as it is. Otherwise the image is
     * shown, a tap opens the click URL, and visibility tracking starts.
     */
    public final void showBitmap(Bitmap bmp, String goUrl,
                                 BannerInfo bannerInfo) {
        if (bmp == null) {
            return;
        }

        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(bmp);

        imageView.setOnClickListener(view -> openLink(goUrl, view));
        imageView.requestLayout();

        // Both watchers call checkVisibility and remove themselves after the first time it returns
        // true.
        getViewTreeObserver().addOnGlobalLayoutListener(
            new GlobalLayoutWatcher(this, bannerInfo));

        getViewTreeObserver().addOnScrollChangedListener(
            new ScrollWatcher(this, bannerInfo));

        // Resizing comes last so that the layout pass it triggers reaches the watcher that was
        // just added.
        setScaledLayoutParams(bannerInfo);
    }

    /**
     * Opens the link in whatever activity handles ACTION_VIEW for that URI.
     */
    public final void openLink(String link, View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        getContext().startActivity(intent);
    }

    /**
     * Picks the renderer: an image banner that is not a frame gets an ImageView, a frame banner
     * loads its iframe URL, and any other banner loads its show URL into a WebView. Any earlier
     * content is removed first.
     */
    public final void showBanner(final BannerInfo bannerInfo) {
        if (bannerInfo.isImage() && !bannerInfo.isFrame()) {
            removeAllViews();
            imageView = new ImageView(getContext());
            addView(imageView);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            loadImage(bannerInfo);
        } else if (bannerInfo.isFrame()) {
            webView = new WebView(getContext());
            final String url = bannerInfo.iframe;
            removeAllViews();
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.setWebViewClient(new BannerWebViewClient(this, bannerState));
            addView(webView);
            webView.loadUrl(url);
        } else {
            // Clears any touch listener before the web content is shown.
            setOnTouchListener(null);
            webView = new WebView(getContext());
            final String url = bannerInfo.getShowUrl();
            removeAllViews();
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.setWebViewClient(new BannerWebViewClient(this, bannerState));
            addView(webView);
            webView.loadUrl(url);
        }

        // Stamped when rendering is dispatched, even before an image has finished decoding;
        // onWindowVisibilityChanged measures the rotation interval from this time.
        bannerState.setLastShownTime(System.currentTimeMillis());
    }

    /**
     * Sets the zone id of the banner
     *
     * @param zoneId zone id
     */
    public void setZoneId(String zoneId) {
        bannerState.setZoneId(zoneId);
    }

    /**
     * Sets the website of the banner
     *
     * @param website website
     */
    public void setWebsite(String website) {
        bannerState.setWebsite(website);
    }

    /**
     * Changes rotation time for this banner. Only takes effect while the banner
     * is not started (or after a load failure).
     *
     * @param rotationTimeInSeconds rotation time in seconds.
     */
    public void setRotationTime(long rotationTimeInSeconds) {
        // Only status 1 (not started or failed) accepts a new rotation time. Seconds are
        // multiplied as a long, so 30 becomes 30000 ms.
        int status = bannerState.getStatus();
        if (status == 1) {
            bannerState.setRotationTime(rotationTimeInSeconds * 1000L);
        }
    }

    /**
     * Sets load listener. The listener is currently ignored.
     */
    public void setOnLoadListener(BannerLoadListener bannerLoadListener) {
        // Do nothing
    }

    @Override
    public void onLoaded(@NonNull final BannerInfo bannerInfo) {
        // Responses may arrive off the UI thread, and showBanner creates and adds views, so it is
        // posted to the view's own thread.
        post(() -> showBanner(bannerInfo));
    }

    @Override
    public void onFail(final String error) {
        // Going back to status 1 makes onWindowVisibilityChanged ignore events until load() is
        // called again.
        bannerState.setStatus(1);
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        int bannerStatus = bannerState.getStatus();
        // Status 1: not started or failed
        if (bannerStatus == 1) {
            return;
        }

        // windowState stops repeated VISIBLE or hidden events from being handled twice in a row.
        boolean show = visibility == View.VISIBLE &&
            (windowState == 1);

        boolean hide = visibility != View.VISIBLE &&
            (windowState == 2);

        if (show) {
            windowState = 2;
            bannerState.setVisible(true);

            // Status 3: ready to request, status 4: waiting for visibility
            if (bannerStatus == 3 ||
                bannerStatus == 4) {

                // A rotation time of zero or less disables the visibility-driven re-request,
                // including the creation of a new thread.
                long rotationTimeout = bannerState.getRotationTime();
                if (rotationTimeout > 0) {
                    // For example, with a rotation time of 600000 ms and a banner last shown
                    // 700000 ms ago, 700000 > 600000 and the zone is requested again. A
                    // lastShownTime of 0 always qualifies.
                    long lastCallTimeout = System.currentTimeMillis() -
                        bannerState.getLastShownTime();

                    boolean requestToZone = lastCallTimeout > rotationTimeout;

                    // A new thread is needed because hiding quits the old one, and runnables
                    // posted to a quit looper are not run.
                    HandlerThread thread = new HandlerThread("BannerThread");
                    bannerState.setThread(thread);
                    thread.start();

                    Handler handler = new Handler(thread.getLooper());
                    bannerState.setHandler(handler);

                    if (requestToZone) {
                        if (bannerState.getStatus() == 3 ||
                            bannerState.getStatus() == 4) {
                            handler.post(new BannerRequestTask(bannerState));
                        }
                    }
                }
            }
        } else if (hide) {
            // The visible flag is cleared before the thread stops, so a request that is already
            // running falls into the waiting status 4.
            bannerState.setVisible(false);
            windowState = 1;
            // Drops every pending task and quits the looper; getHandler points to a dead handler
            // until the next show installs a new one.
            bannerState.stopThread();
        }
    }

    /**
     * Loads url to web view
     *
     * @param url url to load
     */
    public void loadUrl(String url) {
        // Does nothing until showBanner has created a WebView.
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Sets web view client to the banner webview
     *
     * @param client WebViewClient to set
     */
    public void setWebViewClient(WebViewClient client) {
        if (webView != null) {
            webView.setWebViewClient(client);
        }
    }

    /**
     * Restore web view state from bundle
     *
     * @param state bundle to restore from
     */
    public void restoreState(Bundle state) {
        if (webView != null) {
            webView.restoreState(state);
        }
    }

    /**
     * Save web view state to bundle
     *
     * @param outState bundle to save to
     */
    public void saveState(Bundle outState) {
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Gets web view settings
     *
     * @return WebView settings
     */
    @Nullable
    public WebSettings getSettings() {
        if (webView != null) {
            return webView.getSettings();
        } else {
            return null;
        }
    }

    /**
     * Starts loading this banner on the banner thread.
     */
    public void load() {
        // Mark as started only from the initial state
        if (bannerState.getStatus() == 1) {
            // Any other status is left as it is, so calling load() again after setup only posts a
            // new request.
            bannerState.setStatus(2);
        }

        // The load task checks the status on the banner thread and then queues the request task
        // behind itself.
        BannerLoadTask task = new BannerLoadTask(bannerState);
        bannerState.getHandler().post(task);
    }
}
