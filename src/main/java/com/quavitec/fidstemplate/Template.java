/*
 * Shows a full-screen WebView that loads a template page. The URL comes from the fids.template
 * system property, with a fixed default. JavaScript is on and text is set small, and any load
 * error is reported in a short toast showing its description.
 */
package com.quavitec.fidstemplate;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class Template extends FragmentActivity {

    private WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);

        webView = findViewById(R.id.webViewTemplate);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
        webView.getSettings().setDefaultFontSize(10);
        final Activity activity = this;

        // The client keeps page navigation inside this WebView and turns load errors into a toast.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }
        });
        // The system property, when set, replaces the default address.
        webView.loadUrl(System.getProperty("fids.template", "http://203.0.113.20"));
    }
}
