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
 * Creates dialog (informing message) which shows up, if the user first starts the app. Informs that the database is not up to date,
 * but the app does have no internet connection and cant download a update
 */
public class NoInternetDatabaseDownloadDialog extends DialogFragment {

	private static final String LOG_TAG = "KZBV DialogFrament";
	AlertDialog.Builder builder;
	Dialog dialog;
	StartActivity startActivity;
	LayoutInflater inflater;
	
	/**
	 * Constructor
	 * @param startActivity
	 */
	public NoInternetDatabaseDownloadDialog(StartActivity startActivity) {
		this.startActivity = startActivity;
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

		// The layout must contain no_internet_database_download_button_container, or the listener
		// call below throws.
		dialog.setContentView(R.layout.dialog_no_internet_database_download);
		
		/*
		 * Inflate OK Button
		 */
		RelativeLayout btn_ok = (RelativeLayout) dialog.findViewById(R.id.no_internet_database_download_button_container);
			
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Although the dialog only informs, OK still calls startForceDownload before
				// dismissing.
				startActivity.startForceDownload();
				dialog.dismiss();
			}
		});
		
		return dialog;
		
	}

}
