package de.norritro.zahnarzt_app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import de.norritro.zahnarzt_app.R;
import de.norritro.zahnarzt_app.StartActivity;

/**
 * Creates dialog (informing message) which shows up, if the user is in the settings-menu and selects the forced database update
 * (does so even in case of database is up-to-date)
 */
public class ForceDatabaseDownloadDialog extends DialogFragment {

	private static final String LOG_TAG = "KZBV ForceDatabaseDownload Dialog";
	AlertDialog.Builder builder;
	Dialog dialog;
	StartActivity startActivity;
	LayoutInflater inflater;
	
	/**
	 * Constructor
	 * 
	 * @param startActivity
	 */
	public ForceDatabaseDownloadDialog(StartActivity startActivity) {
		this.startActivity = startActivity;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The Dialog is built on the StartActivity passed to the constructor, not on
		// getActivity().
		super.onCreate(savedInstanceState);

		/**
		 * Establish a Dialog, instead of an AlertDialog, because of individual
		 * Layout (as Fragment)
		 */
		dialog = new Dialog(startActivity);

		/*
		 * No Title for Dialog
		 */
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The layout must contain force_download_button_container, or the listener call below
		// throws a NullPointerException.
		dialog.setContentView(R.layout.dialog_force_database_download);

		/*
		 * Inflate Download Button
		 */
		RelativeLayout btn_download = (RelativeLayout) dialog
				.findViewById(R.id.force_download_button_container);

		btn_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This passes false, unlike the true passed from ChooseNewDatabaseDialog; the
				// download is started before the dialog is dismissed.
				startActivity.startDownloadOfFile(false);
				dialog.dismiss();
			}
		});
		
		return dialog;

	}

}
