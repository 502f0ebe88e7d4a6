package de.norritro.zahnarzt_app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import de.norritro.zahnarzt_app.Constants;
import de.norritro.zahnarzt_app.R;
import de.norritro.zahnarzt_app.SearchActivity;

/**
 * Shows a dialog (list of choices) where the user can select a distance he is willing to travel to a surgery
 */
public class SelectDistanceDialog extends DialogFragment {
	SearchActivity searchActivity;

	/**
	 * Constructor
	 * @param searchActivity
	 */
	public SelectDistanceDialog(SearchActivity searchActivity) {
		this.searchActivity = searchActivity;
	}

	/**
	 * Used when the framework recreates the dialog, e.g. after a rotation; the search screen is
	 * then the activity it is attached to.
	 */
	public SelectDistanceDialog() {
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (searchActivity == null) {
			searchActivity = (SearchActivity) getActivity();
		}
		// Items come from Constants.DISTANCES, the same array indexed in the click handler.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// add title
		builder.setTitle(R.string.dialog_distance_choose);
		
		// add the distances as list items
		builder.setItems(Constants.DISTANCES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is a position in the array given to setItems, so the index always lies
				// within Constants.DISTANCES.
				String selected = Constants.DISTANCES[which]; 
				searchActivity.setNewDistance(selected);
				Log.d("KZBV", "selected: " + selected);
			}
		});

		return builder.create();
	}
}
