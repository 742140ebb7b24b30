/*
 * Shows the terms screen and handles two actions. Tapping the link downloads the organization's
 * terms PDF on a worker thread into the app's files directory, then opens it in a PDF viewer
 * through a FileProvider URI, or in the in-app web view when no viewer exists. Accepting saves the
 * acceptance for the organization, starts MainActivity with this intent's data, and finishes. The
 * status bar color depends on the environment and API level, and Back sends the task to the
 * background.
 */
package com.valrorio.appviewer.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.appviewer.utils.FileDownloader;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.internal.util.Strings;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class GDPRTermsOfServiceActivity extends BaseActivity {

	/**
	 * Set on each link click to the full PDF URL, then passed straight to the download task.
	 */
	private String termsUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gdpr_terms_and_conditions);

		final App app = MeridianApplication.getApp();

		final TextView title = (TextView) findViewById(R.id.page_title);
		title.setText(getString(R.string.gdpr_data_terms_and_conditions_text));

		final TextView pageDescription = (TextView) findViewById(R.id.page_description);
		pageDescription.setText(getString(R.string.gdpr_data_protection_text));

		final ImageView dataProtectionImage = (ImageView) findViewById(R.id.data_protection_image);
		dataProtectionImage.setImageDrawable(getResources().getDrawable(R.drawable.gdpr_tos));

		final TextView termsAndConditionsLinkHref = (TextView) findViewById(R.id.terms_and_conditions_link);
		// ORs the underline bit into the existing paint flags, so the text is underlined like a
		// link and its other flags are kept.
		termsAndConditionsLinkHref.setPaintFlags(termsAndConditionsLinkHref.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		termsAndConditionsLinkHref.setText(getString(R.string.gdpr_view_terms_and_conditions_link));
		termsAndConditionsLinkHref.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					Organization org = app.getOrganization();
					// With no PDF URL configured for the organization, the click does nothing. The
					// base URI and the organization's path are joined by plain concatenation, so
					// no separator is added between them.
					if (!Strings.isNullOrEmpty(org.getTosPdfUrl())) {
						termsUrl = Meridian.getShared().getAPIBaseUri() + org.getTosPdfUrl();
						// The second argument is the file name under termsOfService. openTermsPdf
						// reads the same fixed name, so the two must stay equal.
						new TermsDownloadTask(GDPRTermsOfServiceActivity.this).execute(termsUrl, "GDPR_Terms_of_Service");
					}
			}
		});

		final Button acceptTermsButton = (Button) findViewById(R.id.accept_terms_button);
		ViewUtils.tintBackground(acceptTermsButton, getResources().getColor(R.color.wl_color_primary));
		acceptTermsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WhitelabelPrefsManager.getInstance().saveGdprAcceptance(app.getOrganization());

				// Start Main Activity
				Intent mainActivity = new Intent(GDPRTermsOfServiceActivity.this, MainActivity.class);
				Intent oldIntent = GDPRTermsOfServiceActivity.this.getIntent();
				// Forwards this activity's intent data, such as a deep link URI, so it still
				// reaches MainActivity after passing through this screen.
				mainActivity.setData(oldIntent.getData());
				startActivity(mainActivity);
				// Accepted terms are done with, so back in the main screen does not return here.
				finish();
			}
		});

		applyStatusBarColor();
	}

	private void applyStatusBarColor() {
		// Every branch below assigns a value, so this initial 0 is never applied.
		int color = 0;
		if (WhitelabelPrefsManager.getInstance().isProductionEnvironment()) {
			// Below API 23 the primary dark color is passed through ViewUtils.darkenColor with
			// 0.9. From API 23 the dedicated status_bar_color resource is used instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				int statusBarColor = ContextCompat.getColor(this, R.color.wl_color_primary_dark);
				color = ViewUtils.darkenColor(statusBarColor, 0.9f);
			} else {
				color = ContextCompat.getColor(this, R.color.status_bar_color);
			}
		} else {
			// Non-production environments get a red status bar
			color = ContextCompat.getColor(this, R.color.md_red_500);
		}
		ViewUtils.setStatusBarColor(this, color);
	}

	private static void openTermsPdf(Context applicationContext, Activity activity, String termsURL) {
		if (applicationContext == null || activity == null) {
			return;
		}
		// Rebuilds the path that downloadTerms writes: files dir, then the termsOfService folder,
		// then the GDPR_Terms_of_Service file.
		File file = new File(applicationContext.getApplicationContext().getFilesDir() + "/termsOfService/GDPR_Terms_of_Service");
		// The authority must match a FileProvider declared for the app, and the file must lie in a
		// path it exposes, or getUriForFile throws IllegalArgumentException.
		Uri path = FileProvider.getUriForFile(applicationContext, "ca.senecacollege.navigate.provider", file);
		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setDataAndType(path, "application/pdf");
		// setFlags replaces all flags, so the read grant is added after it. Without the grant, the
		// viewer app cannot read the content URI.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent openWebView = new Intent(applicationContext, WebViewActivity.class);
			openWebView.putExtra("URL", "http://docs.google.com/gview?embedded=true&url=" + termsURL);
			openWebView.putExtra("TITLE", "GDPR Terms of Service");
			activity.startActivity(openWebView);
		}
	}

	@Override
	public void onBackPressed() {
		// Sends the whole task to the background instead of finishing, so Back cannot return to an
		// earlier screen without accepting.
		moveTaskToBack(true);
	}

	/**
	 * Static, and holds the activity only weakly, so a running download does not keep a destroyed
	 * activity in memory. Each step reads the reference and skips its work once it has been
	 * cleared.
	 */
	private static class TermsDownloadTask extends AsyncTask<String, Void, String> {

		private WeakReference<GDPRTermsOfServiceActivity> activityRef;

		TermsDownloadTask(GDPRTermsOfServiceActivity act) {
			activityRef = new WeakReference<>(act);
		}

		protected String downloadTerms(String... params) {

			// Expects exactly two parameters: the URL, then the output file name.
			String url = params[0];
			String outputFilename = params[1];

			GDPRTermsOfServiceActivity activity = activityRef.get();
			if (activity != null) {
				// Try to write the output
				File appFilesDir = activity.getFilesDir();
				File termsOfServiceDir = new File(appFilesDir, "termsOfService");
				// The result is ignored. mkdir also returns false when the folder already exists.
				termsOfServiceDir.mkdir();
				File termsOfServiceFile = new File(termsOfServiceDir, outputFilename);
				try {
					// createNewFile leaves an existing file in place and returns false; the
					// download then targets that same file.
					termsOfServiceFile.createNewFile();
					FileDownloader.downloadFile(url, termsOfServiceFile, activity);
					// Returning the URL signals success. An IOException or a cleared activity
					// reference yields null, which onTermsDownloaded treats as nothing to open.
					return url;
				} catch (IOException e) {
					e.printStackTrace();
					FileDownloader.showDownloadError(activity);
				}
			}
			return null;
		}

		protected void onTermsDownloaded(String url) {
			GDPRTermsOfServiceActivity activity = activityRef.get();
			if (!Strings.isNullOrEmpty(url) && activity != null) {
				openTermsPdf(activity.getApplicationContext(), activity, url);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs on a worker thread. onPostExecute then runs on the main thread, so the viewer
			// is started from the UI thread.
			return downloadTerms(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onTermsDownloaded(result);
		}
	}
}
