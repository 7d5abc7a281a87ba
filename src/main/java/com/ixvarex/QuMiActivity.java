/*
 * Shows the URL passed in the intent extra includeUrl in a full-screen WebView.
 */
package com.ixvarex;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// 跳转的广告: shows the ad's page inside the app
public class QuMiActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// A plain WebViewClient makes links the page follows load inside this WebView rather than
		// in another app.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("includeUrl"));
	}
}
