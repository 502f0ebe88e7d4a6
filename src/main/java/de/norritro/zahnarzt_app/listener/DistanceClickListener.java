package de.norritro.zahnarzt_app.listener;

import android.view.View;

import de.norritro.zahnarzt_app.SearchActivity;
import de.norritro.zahnarzt_app.dialogs.SelectDistanceDialog;

/**
 * Distance button of the search screen: offers the distances to choose from.
 */
public class DistanceClickListener implements View.OnClickListener {

	private final SearchActivity searchActivity;

	public DistanceClickListener(SearchActivity searchActivity) {
		this.searchActivity = searchActivity;
	}

	@Override
	public void onClick(View v) {
		new SelectDistanceDialog(searchActivity).show(searchActivity.getSupportFragmentManager(), "selectDistance");
	}
}
