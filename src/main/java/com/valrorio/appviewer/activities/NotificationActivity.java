package com.valrorio.appviewer.activities;

import android.net.Uri;
import android.os.Bundle;

import com.valrorio.appviewer.events.NavigationEvent;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;

/**
 * Trampoline activity with no UI. It turns notification extras into a navigation event and always
 * finishes in onCreate.
 */
public class NotificationActivity extends BaseActivity {
	private void handleNotificationIntent() {
		String appId = getIntent().getStringExtra("appid");
		String appName = getIntent().getStringExtra("appname");
		String appDomain = getIntent().getStringExtra("appdomain");
		String appPath = getIntent().getStringExtra("apppath");

		// Where a path comes from: appurl overrides apppath, and the intent's data URI overrides
		// both.
		String appUrl = getIntent().getStringExtra("appurl");
		if (!Strings.isNullOrEmpty(appUrl)) {
			appPath = appUrl;
		}

		String intentUrlString = getIntent().getDataString();
		if (!Strings.isNullOrEmpty(intentUrlString)) {
			appPath = intentUrlString;
		}

		// first check if we got an app id in the notification
		if (!Strings.isNullOrEmpty(appId)) {
			// maybe we got a path in the notification too?
			if (!Strings.isNullOrEmpty(appPath)) {
				NavigationEvent.ofKey(EditorKey.forApp(appId)).setUri(Uri.parse(appPath)).post();
			} else {
				NavigationEvent.ofKey(EditorKey.forApp(appId)).post();
			}
		}
		// well we didn't get an app id, so maybe a domain?
		else if (!Strings.isNullOrEmpty(appDomain)) {
			// now do the same a before... appDomain takes the place of appId
			if (!Strings.isNullOrEmpty(appPath)) {
				NavigationEvent.ofPath(appDomain).setUri(Uri.parse(appPath)).post();
			} else {
				NavigationEvent.ofPath(appDomain).post();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only intents flagged with the extra "notification" are handled. Anything else just
		// closes.
		if (getIntent().getBooleanExtra("notification", false)) {
			handleNotificationIntent();
		}

		finish();
	}
}
