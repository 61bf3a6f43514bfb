/*
 * Activity showing help. The title shows the app version read from the package manager, and a
 * WebView loads the bundled help.html asset.
 */
package com.pritatia.siclient;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.PowerManager;
import android.webkit.WebView;
import android.widget.TextView;

public class HelpView extends SIView {

    public static final String TAG = "ServerView";
    protected PowerManager.WakeLock mWakeLock;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.helpview);
        TextView helpTitle = (TextView) findViewById(R.id.helpViewLabel);
        try {
            // If the version lookup throws, the title keeps its text from the layout.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            helpTitle.setText("SIGram v " + versionName);
        } catch (Exception e) {
        }
		WebView webview = (WebView) findViewById(R.id.helpWebView);
		// Built-in zoom controls let the help page be zoomed.
		webview.getSettings().setBuiltInZoomControls(true);
		webview.loadUrl("file:///android_asset/help.html");
    }

    @SuppressLint("Wakelock")
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
}
