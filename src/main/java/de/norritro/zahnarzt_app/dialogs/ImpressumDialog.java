package de.norritro.zahnarzt_app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.norritro.zahnarzt_app.R;
import de.norritro.zahnarzt_app.SurgeryDetailActivity;

/**
 * Creates a dialog showing the Detailed Impressum Page
 */
public class ImpressumDialog extends DialogFragment {

	AlertDialog.Builder builder;
	Dialog dialog;
	SurgeryDetailActivity surgeryDetailActivity;
	LayoutInflater inflater;
	private String imprint = "";
	/**
	 * Constructor
	 * 
	 * @param surgeryDetailActivity
	 * @param imprint
	 */
	public ImpressumDialog(SurgeryDetailActivity surgeryDetailActivity, String imprint) {
		this.surgeryDetailActivity = surgeryDetailActivity;
		// The text is stored at construction and is only applied to the TextView when
		// onCreateDialog runs.
		this.imprint = imprint;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The Dialog is built on the SurgeryDetailActivity passed to the constructor, not on
		// getActivity().
		super.onCreate(savedInstanceState);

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
		dialog.setContentView(R.layout.dialog_impressum);
		
		/**
		 * Set data
		 */
		TextView impressumText = (TextView)dialog.findViewById(R.id.impressum_text);
		
		/*
		 * Make impressumText scrollable 
		 */
		impressumText.setMovementMethod(new ScrollingMovementMethod());
		
		/*
		 * Inflate Back-Button
		 */
		RelativeLayout btn_back = (RelativeLayout) dialog
				.findViewById(R.id.impressum_button_container);

		/**
		 *  Set text of imprint
		 */
		impressumText.setText(this.imprint);
		
		// Back only closes the dialog; the imprint text is not kept anywhere else here.
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		return dialog;
	}

	
}
