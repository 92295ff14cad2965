/*
 * WebView client given to every banner WebView; both overrides defer to the default WebViewClient
 * behavior for URL loading and page completion.
 */
package net.syronix.finteza.banner;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

public final class BannerWebViewClient extends WebViewClient {
    public final BannerState state;

    public BannerWebViewClient(@SuppressWarnings("UnusedParameters")
                               @NonNull FintezaBannerView listener,
                               @NonNull BannerState state) {
        super();
        this.state = state;
    }

    @Override
    public final boolean
    shouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }
}
