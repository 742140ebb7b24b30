/*
 * Shows a single web page whose URL and toolbar title come from the "URL" and "TITLE" intent
 * extras. Views are looked up in onPostCreate, after onCreate has set the layout.
 */
package com.valrorio.appviewer.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.squareup.leakcanary.RefWatcher;

public class WebViewActivity extends BaseActivity {

	WebView webView;
	TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		RefWatcher refWatcher = MeridianApplication.getRefWatcher(this);
		// When leak watching is on, the destroyed activity is handed to LeakCanary.
		if (refWatcher != null) {
			refWatcher.watch(this);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		webView = (WebView) findViewById(R.id.aweb_webview);
		// A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getIntent().getStringExtra("URL"));
		titleView = (TextView) findViewById(R.id.aweb_toolbar_title);
		titleView.setText(getIntent().getStringExtra("TITLE"));
	}
}
