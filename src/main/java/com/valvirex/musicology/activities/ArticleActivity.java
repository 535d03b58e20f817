package com.valvirex.musicology.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvirex.musicology.R;
import com.valvirex.musicology.activities.parent.MusicologyActivity;

/**
 * Shows a web page (blog post, discipline help, push link) in a WebView. Links open inside it and
 * back goes back in its history first.
 */
public class ArticleActivity extends MusicologyActivity {

    private WebView webView;

    public static Intent newInstance(Activity callingActivity, String url) {
        Intent intent = new Intent(callingActivity, ArticleActivity.class);
        // onCreate reads the url back under the same "url" key.
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_article);

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without a client, links would leave for the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

}
