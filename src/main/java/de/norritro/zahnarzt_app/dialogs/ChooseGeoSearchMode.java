package de.norritro.zahnarzt_app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import de.norritro.zahnarzt_app.Constants;
import de.norritro.zahnarzt_app.R;
import de.norritro.zahnarzt_app.StartActivity;
import de.norritro.zahnarzt_app.controllers.SurgerySearchController;
import de.norritro.zahnarzt_app.db.GeoDatabaseHelper;

/**
 * This class creates a dialog which informs the user that the chosen city vs. postcode search result different 
 * places. The user decides which is more accurate (result based on the city or postcode).
 */
public class ChooseGeoSearchMode extends DialogFragment {
	GeoDatabaseHelper geoHelper;
	SurgerySearchController searchController;
	/**
	 * Only one of geoHelper and searchController is set, depending on the constructor; the buttons
	 * report to whichever is non-null.
	 */
	public ChooseGeoSearchMode(GeoDatabaseHelper geoHelper) {
		this.geoHelper = geoHelper;
	}
	
	public ChooseGeoSearchMode(SurgerySearchController searchController) {
		this.searchController = searchController;
	}

	/**
	 * Used when the framework recreates the dialog, e.g. after a rotation. The search that asked
	 * belonged to the old screen, so the buttons only end its wait; in a new process none waits.
	 */
	public ChooseGeoSearchMode() {
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The positive button reports 0 (city) and the negative button reports 1 (postcode). The
        // search waits for one of them, so the back key does not cancel the dialog.
        setCancelable(false);
        builder.setMessage(R.string.dialog_geo_wrong_result)
               .setPositiveButton(R.string.dialog_geo_city, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       // 0 -> city
                       if (geoHelper != null) {
                    	   geoHelper.setGeoSearchModeFromDialog(Constants.GEO_SEARCH_MODE_CITY);
                       }
                       else if (searchController != null) {
                    	   searchController.setGeoSearchModeFromDialog(Constants.GEO_SEARCH_MODE_CITY);
                       }
                       else {
                    	   StartActivity.isDialogOpen = false;
                       }
                   }
               })
               .setNegativeButton(R.string.dialog_geo_postcode, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       // 1 -> postcode
                	   if (geoHelper != null) {
                    	   geoHelper.setGeoSearchModeFromDialog(Constants.GEO_SEARCH_MODE_POSTCODE);
                       }
                       else if (searchController != null) {
                    	   searchController.setGeoSearchModeFromDialog(Constants.GEO_SEARCH_MODE_POSTCODE);
                       }
                       else {
                    	   StartActivity.isDialogOpen = false;
                       }
                   }
               });
        
        // Create the AlertDialog object and return it
        return builder.create();
    }

}
