/*
 * Shows a sign-up page in a WebView, whose address comes from the "register_url" setting with a
 * built-in default, and watches every page load. When a loaded address carries a "code" query
 * parameter, that value goes back to the caller as "extra_code" with RESULT_OK and the screen
 * closes.
 */
package com.bridelor.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class GoogleRegisterActivity extends BrideLorBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // the sign-up ends on an address carrying the account's code
                String code = Uri.parse(url).getQueryParameter("code");
                // Pages without the parameter load normally. The check runs when a page starts
                // loading, not when it finishes.
                if (code != null) {
                    setResult(RESULT_OK, new Intent().putExtra("extra_code", code));
                    finish();
                }
            }
        });
        setContentView(webView);
        webView.loadUrl(sPreferences.getString("register_url", "https://accounts.google.com/signup"));
    }
}
