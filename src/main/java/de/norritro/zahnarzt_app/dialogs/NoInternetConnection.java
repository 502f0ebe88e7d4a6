/*
 * Builds a message-only alert that tells the user an internet connection is needed; its single OK
 * button has no listener, so tapping it only closes the dialog.
 */
package de.norritro.zahnarzt_app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import de.norritro.zahnarzt_app.R;

/**
 * Tells the user that the screen needs an internet connection.
 */
public class NoInternetConnection extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_no_internet_message)
				.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}
}
