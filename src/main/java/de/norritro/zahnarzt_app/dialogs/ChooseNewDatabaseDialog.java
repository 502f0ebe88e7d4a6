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
 * Creates a dialog if user starts the app and a new Database is available.
 * Informs the user about that and offers him the possibility to update the db
 */
public class ChooseNewDatabaseDialog extends DialogFragment {
	
	private static final String LOG_TAG = "KZBV DialogFrament";
	AlertDialog.Builder builder;
	Dialog dialog;
	StartActivity startActivity;
	LayoutInflater inflater;
	
	/**
	 * Constructor
	 * @param startActivity
	 */
	public ChooseNewDatabaseDialog(StartActivity startActivity) {
		this.startActivity = startActivity;
	}

	/**
	 * Used when the framework recreates the dialog, e.g. after a rotation; the start screen is
	 * then the activity it is attached to.
	 */
	public ChooseNewDatabaseDialog() {
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// This calls onCreate, not super.onCreateDialog; the returned Dialog is built entirely
		// here, on the activity passed to the constructor, or on getActivity() when recreated.
		super.onCreate(savedInstanceState);
		if (startActivity == null) {
			startActivity = (StartActivity) getActivity();
		}
		
		/**
		 * Establish a Dialog, instead of an AlertDialog, because of individual
		 * Layout (as Fragment)
		 */
		dialog = new Dialog(startActivity);

		/*
		 * No Title for Dialog
		 */
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// This layout must contain both button container IDs; otherwise findViewById returns null
		// and setOnClickListener throws.
		dialog.setContentView(R.layout.dialog_choose_new_database);
		
		/*
		 * Inflate Positive and Negative Button
		 */
		RelativeLayout btn_yes = (RelativeLayout) dialog.findViewById(R.id.choose_new_database_yes_button_container);
		RelativeLayout btn_no = (RelativeLayout) dialog.findViewById(R.id.choose_new_database_no_button_container);
			
		btn_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "Yes" starts the download with true, whereas ForceDatabaseDownloadDialog passes
				// false.
				startActivity.startDownloadOfFile(true);
				dialog.dismiss();
			}
		});
		
		btn_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "No" only closes the dialog and starts nothing.
				dialog.dismiss();
			}
		});
		
		return dialog;
		
	}

}
