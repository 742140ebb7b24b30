/*
 * Shows a web page inside the app. The PAGE_URL argument gets query parameters describing the
 * current app's theme and the device, is optionally sent with a bearer token, and is loaded in a
 * JavaScript-enabled WebView. mailto and sip links are handed to other apps, each page load posts
 * ToggleEvent on and then off, and a swipe-to-refresh gesture reloads the page.
 */
package com.valrorio.appviewer.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ToggleEvent;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewFragment extends BaseFragment2 {

	private WebView webView;
	private SwipeRefreshLayout swipeRefresh;

	public static WebViewFragment newInstance(String pageUrl, boolean requiresToken){
		WebViewFragment fragment = new WebViewFragment();
		Bundle args = fragment.getArguments();
		// A new fragment normally has no arguments, so a fresh Bundle is created; any existing
		// arguments are kept and extended.
		args = args == null ? new Bundle() : args;
		args.putString("PAGE_URL", pageUrl);
		args.putBoolean("REQUIRES_TOKEN", requiresToken);
		fragment.setArguments(args);
		return fragment;
	}

	public static WebViewFragment newInstance(String pageUrl){
		return WebViewFragment.newInstance(pageUrl, false);
	}

	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		return ChangeToolbarEvent.create(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_webview, container, false);
		webView = (WebView) view.findViewById(R.id.fwv_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			// Returning true stops the WebView from loading the URL itself. Empty URLs are
			// dropped, mailto links open through ACTION_SENDTO, and sip links open only if some
			// activity can handle them, with an error dialog otherwise. Every other URL returns
			// false and loads in place.
			private boolean handleUrl(WebView view, String url) {
				if (StringUtils.isNullOrEmpty(url)) {
					return true;
				}
				// in case the url starts with "mailto:" or some other protocol
				if (url.startsWith("mailto:")) {
					Intent mailTo = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					try {
						startActivity(mailTo);
					} catch (ActivityNotFoundException e) {
						DialogUtils.showAlertDialog(view.getContext(), getString(R.string.wl_error), getString(R.string.wl_error_opening_link)).show();
					}
					return true;
				} else if (url.startsWith("sip:")) {
					// look for sip apps. if there is some installed
					// call it or show error
					Intent sipIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					List<ResolveInfo> resolveInfos = view.getContext().getPackageManager().queryIntentActivities(sipIntent, 0);
					if (resolveInfos == null || resolveInfos.isEmpty()) {
						DialogUtils.showAlertDialog(view.getContext(),
													getString(
															R.string.wl_error),
													getString(
															R.string.wl_error_opening_link)).show();
					} else {
						startActivity(sipIntent);
					}
					return true;
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				ToggleEvent.off().post();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				ToggleEvent.on().post();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return handleUrl(view, request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleUrl(view, url);
			}

		});
		String url = getArguments() != null ? getArguments().getString("PAGE_URL") : null;

		// Each parameter is appended after any query the URL already has. A page URL ending in
		// "?a=1" keeps it and gains appid, primary_color, secondary_color, app_level, device_id
		// and inner_style after it.
		Uri.Builder uriBuilder = Uri.parse(url)
									 .buildUpon()
									 .appendQueryParameter("appid", MeridianApplication.getEditorId())
									 .appendQueryParameter("primary_color",
										MeridianApplication.getCurrentApp().getTheme().getPrimaryColorHex())
									 .appendQueryParameter("secondary_color",
											MeridianApplication.getCurrentApp().getTheme().getSecondaryColorHex())
									 .appendQueryParameter("app_level", "7")
									 .appendQueryParameter("device_id", UserSession.generateDeviceUuid(getActivity()).toString())
									 .appendQueryParameter("inner_style", MeridianApplication.getCurrentApp().getTheme().getInnerStyle());

		Map<String, String> headers = new HashMap<>();
		// The Authorization header is added only when REQUIRES_TOKEN was set and a user profile
		// exists. Otherwise the page loads with no extra headers.
		if(getArguments() != null && getArguments().getBoolean("REQUIRES_TOKEN") && MeridianApplication.getUserProfile() != null) {
			headers.put("Authorization", "Bearer " + MeridianApplication.getUserProfile().getAccessToken());
		}

		// Any error from building or loading the URL is logged at debug level and not rethrown, so
		// the view is still returned.
		try {
			webView.loadUrl(uriBuilder.build().toString(), headers);
		} catch (Throwable throwable) {
			logger.debug("Error encoding URL", throwable);
		}

		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.fwv_refresh);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				webView.reload();
				// The refresh spinner is turned off as soon as the reload starts, not when the
				// page finishes.
				swipeRefresh.setRefreshing(false);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		if (getArguments() != null) {
			// The analytics screen name uses the raw PAGE_URL argument, without the appended query
			// parameters.
			MeridianAnalytics.screen("url/" + getArguments().getString("PAGE_URL"));
		}
		super.onResume();
	}
}
