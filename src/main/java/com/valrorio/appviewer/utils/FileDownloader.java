/*
 * Downloads a URL into a local file through HttpURLConnection, copying the response body in chunks
 * of up to 1 MiB. A malformed URL, a file that cannot be opened or any other I/O failure is logged
 * and reported with a modal error dialog. downloadFile does the transfer on the thread that calls
 * it, while showDownloadError can be called from any thread because it posts the dialog with
 * runOnUiThread.
 */
package com.valrorio.appviewer.utils;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader
{
	private final static WhitelabelLogger logger = WhitelabelLogger.getLogger("FileDownloader");

	/**
	 * A null activity shows nothing, and because the dialog is not cancelable, only its OK button
	 * closes it.
	 */
	public static void showDownloadError(final Activity activity) {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(activity)
							.setCancelable(false)
							.setTitle(activity.getString(R.string.wl_error))
							.setMessage(activity.getString(R.string.wl_error_generic))
							.setPositiveButton(activity.getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.create()
							.show();
				}
			});
		}
	}

	public static void downloadFile(String url, File file, Activity activity) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url)
					.openConnection();
			connection.connect();

			// Both streams and the connection are closed, also when reading or writing fails.
			try (InputStream input = connection.getInputStream();
				 FileOutputStream output = new FileOutputStream(file)) {
				// Each pass writes only the bytesRead bytes that read filled. Read returns -1 at
				// end of stream, which ends the loop.
				byte[] buffer = new byte[1024*1024];
				int bytesRead = 0;
				while ((bytesRead = input.read(buffer)) > 0) {
					output.write(buffer, 0, bytesRead);
				}
			} finally {
				connection.disconnect();
			}
		} catch (MalformedURLException e) {
			logger.info("error downloading file", e.toString());
			showDownloadError(activity);
		} catch (FileNotFoundException e) {
			logger.info("error downloading file", e.toString());
			showDownloadError(activity);
		} catch (IOException e) {
			logger.info("error downloading file", e.toString());
			showDownloadError(activity);
		}
	}
}
