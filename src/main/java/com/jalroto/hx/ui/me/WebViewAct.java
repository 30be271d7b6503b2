/*
 * Shows the "url" extra in a WebView with JavaScript and DOM storage enabled and wide-viewport
 * scaling. A progress bar follows loading and hides at 100, back steps through the page history
 * before closing, and the WebView is destroyed with the activity.
 */
package com.jalroto.hx.ui.me;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jalroto.hx.R;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.view.TopbarView;

/**
 * 网页页面：传入 "title" 和 "url"
 */
public class WebViewAct extends BaseAct {

    private WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_webview);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setTitle(getIntent().getStringExtra("title"));
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.pb_web);
        webView = (WebView) findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps link clicks inside this WebView instead of handing them to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar is shown again whenever a new page starts below 100, so it reappears on
                // each navigation.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });
        String url = getIntent().getStringExtra("url");
        // With no "url" extra the page stays blank and the title is still set from "title".
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own history; only at the first page does it close the
        // activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is destroyed before super.onDestroy to free its resources while the
            // activity is torn down.
            webView.destroy();
        }
        super.onDestroy();
    }
}
