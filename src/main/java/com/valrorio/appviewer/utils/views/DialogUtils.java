package com.valrorio.appviewer.utils.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import ca.senecacollege.navigate.R;

/**
 * Builds dialogs without showing them; callers call show().
 */
public class DialogUtils {

	/** Callers override onAction for button dialogs and onItemSelected for list dialogs. */
	public static abstract class DialogActionListener {
		public void onAction(DialogInterface dialog, int which) {
		}

		public void onItemSelected(int which) {
		}
	}

	/** An indeterminate spinner with a message that the user cannot cancel. */
	public static ProgressDialog createProgressDialog(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		// Neither back nor an outside tap closes this dialog, so the caller must dismiss it.
		dialog.setCancelable(false);
		dialog.setMessage(message);
		return dialog;
	}

	/**
	 * Like createProgressDialog, this returns the dialog without showing it.
	 */
	public static ProgressDialog showProgressDialog(Context context, String message) {
		return createProgressDialog(context, message);
	}

	/** One button; it calls listener.onAction, or only dismisses when the listener is null. */
	public static AlertDialog createDialog(Context context, String title, String message, String button, final DialogActionListener listener) {
		// A null click listener on the button still dismisses the dialog, so a null
		// DialogActionListener gives a dialog that only closes.
		return new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(button, listener == null ? null : (DialogInterface.OnClickListener) listener::onAction)
				.create();
	}

	/**
	 * This is the same as createDialog, and the dialog is not shown.
	 */
	public static AlertDialog showDialog(Context context, String title, String message, String button, DialogActionListener listener) {
		return createDialog(context, title, message, button, listener);
	}

	public static AlertDialog createAlertDialogWithButton(Context context, String title, String message, String button, DialogActionListener listener) {
		return createDialog(context, title, message, button, listener);
	}

	/** A message with an OK button that dismisses it. */
	public static AlertDialog createAlertDialog(Context context, String title, String message) {
		// The button uses the app's OK string and has no action besides dismissing.
		return createDialog(context, title, message, context.getString(R.string.wl_ok), null);
	}

	public static AlertDialog createMessageDialog(Context context, String title, String message) {
		return createAlertDialog(context, title, message);
	}

	/**
	 * This returns the dialog without showing it, the same as createAlertDialog.
	 */
	public static AlertDialog showAlertDialog(Context context, String title, String message) {
		return createAlertDialog(context, title, message);
	}

	/** Tapping an item dismisses the dialog and calls listener.onItemSelected with its index. */
	public static AlertDialog createListDialog(Context context, String[] items, final DialogActionListener listener) {
		// listener must be non-null, because the item click calls it without a check.
		return new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
				.setItems(items, (dialog, which) -> listener.onItemSelected(which))
				.create();
	}
}
