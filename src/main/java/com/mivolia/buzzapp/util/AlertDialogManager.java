/*
 * Shows a one-button alert whose icon, info or alert, is chosen by status.
 */
package com.mivolia.buzzapp.util;

import android.app.AlertDialog;
import android.content.Context;

import com.mivolia.buzzapp.R;

public class AlertDialogManager {

	/** A message with an OK button; status is true for a success message. */
	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		// A null status counts as false and gives the alert icon. The OK button has no listener,
		// so it only closes the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setIcon(status != null && status ? android.R.drawable.ic_dialog_info
						: android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.ok, null).create().show();
	}
}
