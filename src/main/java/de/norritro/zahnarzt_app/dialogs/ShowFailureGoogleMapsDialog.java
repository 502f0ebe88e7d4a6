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
import de.norritro.zahnarzt_app.SurgeryDetailActivity;

/**
 * Creates dialog (informing message) which shows up, if the user clicks on the "Show Google Maps" Icon. It informs the user,
 * that its device does not support maps, which causes a failure
 */
public class ShowFailureGoogleMapsDialog extends DialogFragment {

	private static final String LOG_TAG = "KZBV ForceDatabaseDownload Dialog";
	AlertDialog.Builder builder;
	Dialog dialog;
	SurgeryDetailActivity surgeryDetailActivity;
	LayoutInflater inflater;
	
	/**
	 * Constructor
	 * 
	 * @param surgeryDetailActivity
	 */
	public ShowFailureGoogleMapsDialog(SurgeryDetailActivity surgeryDetailActivity) {
		this.surgeryDetailActivity = surgeryDetailActivity;
	}

	/**
	 * Used when the framework recreates the dialog, e.g. after a rotation; the detail screen is
	 * then the activity it is attached to.
	 */
	public ShowFailureGoogleMapsDialog() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The Dialog is built on the SurgeryDetailActivity passed to the constructor, or on
		// getActivity() when the framework recreated the dialog.
		super.onCreate(savedInstanceState);
		if (surgeryDetailActivity == null) {
			surgeryDetailActivity = (SurgeryDetailActivity) getActivity();
		}

		/**
		 * Establish a Dialog, instead of an AlertDialog, because of individual
		 * Layout (as Fragment)
		 */
		dialog = new Dialog(surgeryDetailActivity);

		/*
		 * No Title for Dialog
		 */
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		/**
		 *  Set layout
		 */
		dialog.setContentView(R.layout.dialog_maps_failure);
		
		/*
		 * Inflate OK Button
		 */
		RelativeLayout btn_ok = (RelativeLayout) dialog
				.findViewById(R.id.maps_failure_button_container);

		
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK only closes the dialog; no other action follows the maps failure.
				dialog.dismiss();
			}
		});
		
		return dialog;
	}

	
}
