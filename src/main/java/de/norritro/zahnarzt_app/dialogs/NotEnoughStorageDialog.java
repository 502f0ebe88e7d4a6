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
 * Creates dialog (informing message) which shows up, if the user first starts the app or manually force an update. Informs that
 * the database is not up to date, but the app does have not enough free memory
 */
public class NotEnoughStorageDialog extends DialogFragment {

	private static final String LOG_TAG = "KZBV DialogFrament";
	AlertDialog.Builder builder;
	Dialog dialog;
	StartActivity startActivity;
	LayoutInflater inflater;
	
	/**
	 * Constructor
	 * @param activity
	 */
	public NotEnoughStorageDialog(StartActivity activity) {
		this.startActivity = activity;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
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

		// The layout must contain not_enough_storage_button_container, or the listener call below
		// throws.
		dialog.setContentView(R.layout.dialog_not_enough_storage);

		/*
		 * Inflate OK Button
		 */
		RelativeLayout btn_ok = (RelativeLayout) dialog
				.findViewById(R.id.not_enough_storage_button_container);

		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// forceDownload is read when OK is clicked, not when the dialog is built; when it
				// is false, OK only dismisses.
				if(startActivity.forceDownload){
					startActivity.startForceDownload();
				}
				dialog.dismiss();
			}
		});
		
		return dialog;

	}

}
