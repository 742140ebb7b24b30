package com.valrorio.meridian.internal.debug;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Stand-in for the campaign debug screen, which would show live proximity monitoring (a device
 * part that can't be had here). It only shows the two extras it was started with.
 */
public class CampaignDebugActivity extends Activity {
	/**
	 * These keys must match the ones the starting intent uses.
	 */
	private static final String EDITOR_KEY_EXTRA = "EDITOR_KEY_EXTRA";
	private static final String NOTIFICATIONS_ACTIVE_EXTRA = "NOTIFICATIONS_ACTIVE_EXTRA";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 16 dp in pixels: density 2 gives 32.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		TextView text = new TextView(this);
		text.setPadding(padding, padding, padding, padding);
		// A missing key extra prints "null"; a missing flag reads false.
		text.setText("Campaign debugging (stand-in: no proximity monitoring on this build)\n\n"
				+ "App key: " + getIntent().getSerializableExtra(EDITOR_KEY_EXTRA) + "\n"
				+ "Notifications active: " + getIntent().getBooleanExtra(NOTIFICATIONS_ACTIVE_EXTRA, false));
		// Wrapped in a ScrollView so long text can scroll.
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
