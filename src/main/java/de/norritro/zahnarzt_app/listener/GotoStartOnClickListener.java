/*
 * A click listener that starts StartActivity from the activity it was given; that activity is not
 * finished, so it stays on the back stack.
 */
package de.norritro.zahnarzt_app.listener;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import de.norritro.zahnarzt_app.StartActivity;

/**
 * Back button of the headers: opens the start screen.
 */
public class GotoStartOnClickListener implements View.OnClickListener {

	private final Activity activity;

	public GotoStartOnClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivity(new Intent(activity, StartActivity.class));
	}
}
