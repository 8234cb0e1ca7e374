/*
 * Loads the page named in the "url" intent extra into a WebView, showing load progress in a bar
 * and the page's title in the action bar. When the extra is empty or missing, the WebView is never
 * set up or loaded. The Back key steps back through the WebView's history before it closes the
 * screen.
 */
package com.dornezo.familylocator.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.base.BaseActivity;

public class WebActivity extends BaseActivity {
    private WebView webView;
    private ProgressBar progressBar;

    private String pageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // The title stays empty until the page reports its own title in onReceivedTitle.
        setToolbarTitle("");
        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.progress_bar_web);

        if (getIntent() != null) {
            pageUrl = getIntent().getStringExtra("url");
        }
        if(!TextUtils.isEmpty(pageUrl)) {
            initWebView();
        }

    }

    private void initWebView() {

        webView.getSettings().setJavaScriptEnabled(true);

        //Set cache
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        // 1024 * 1024 * 8 bytes caps the application cache at 8 MiB, stored under the app's cache
        // directory.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAppCacheEnabled(true);

        //Embed WebView
        webView.setWebViewClient(new WebViewClient(){
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is made visible on every update and hidden once progress reaches 100.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down is handled, so one press goes back one page; with no history
                // left, false is returned and Back reaches the activity.
                if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(pageUrl);

    }
}
