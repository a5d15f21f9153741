/*
 * Shows the privacy policy, bundled as an HTML asset, in a WebView. A progress bar stays up until
 * the page has finished loading.
 */
package com.teldavo.texpandpro.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.teldavo.texpandpro.R;

import java.io.IOException;
import java.io.InputStream;

public class PrivacyPolicyActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        setTitle(getText(R.string.pref_privacy_policy_title));
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        try {

            InputStream is = getAssets().open("privacy_pol.html");

            // The buffer is sized from available() and filled with a single read call.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            // new String decodes with the platform default charset, while loadData is told the
            // text is UTF-8.
            String text = new String(buffer);
            webView.loadData(text, "text/html", "UTF-8");
            // onPageFinished hides the progress bar and shows the WebView in one step, once the
            // loaded page completes.
            webView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            });
        } catch (IOException e) {
            // The progress bar stays visible if the page can't be loaded.
        }
    }
}
