/*
 * Opens the stored base URL in a WebView that fills the dashboard layout.
 */
package com.jalredex.ppi;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the account's site, at the stored base URL, inside the app.
 */
public class DashboardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        WebView webView = findViewById(R.id.web_view);
        // A plain WebViewClient keeps links that the page follows loading inside this WebView
        // instead of handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(PreferenceManager.getBaseUrl(getApplicationContext()));
    }
}
