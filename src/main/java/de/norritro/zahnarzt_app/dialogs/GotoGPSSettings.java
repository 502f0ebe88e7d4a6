/*
 * Asks the user, when no device position is known, either to open the system location settings or
 * to go on without a position. Going on starts the AsyncTask the caller handed in; opening the
 * settings does not start it, so the task's work happens only when the user declines.
 */
package de.norritro.zahnarzt_app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import de.norritro.zahnarzt_app.R;

/**
 * Shown when the device position is unknown: the user opens the location settings, or goes on
 * without a position, which runs the given task.
 */
public class GotoGPSSettings extends DialogFragment {

	/**
	 * Supplied by the screen that shows the dialog and run only by the negative button.
	 */
	private final AsyncTask<Void, Void, Boolean> goOnTask;

	public GotoGPSSettings(AsyncTask<Void, Void, Boolean> goOnTask) {
		this.goOnTask = goOnTask;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_goto_gps_settings_message)
				.setPositiveButton(R.string.button_go_to_gps_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Opens the system screen for location sources; the given task is left
						// unstarted on this path.
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.dialog_no_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// AlertDialog buttons also dismiss the dialog, so the task runs after the
						// dialog is gone.
						goOnTask.execute();
					}
				});
		return builder.create();
	}
}
