/*
 * Inflates help_activity and loads help.html from the app's bundled assets into its WebView each
 * time the activity is created.
 */
package com.minolio.zbsmarthome;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the help page that ships with the app.
 */
public class HelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        WebView helpWebView = (WebView) findViewById(R.id.helpWebView);
        helpWebView.loadUrl("file:///android_asset/help.html");
    }
}
