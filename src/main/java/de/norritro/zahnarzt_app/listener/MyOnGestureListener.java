package de.norritro.zahnarzt_app.listener;

import android.app.Activity;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;

import de.norritro.zahnarzt_app.Constants;
import de.norritro.zahnarzt_app.HistoryActivity;
import de.norritro.zahnarzt_app.MapSearchActivity;
import de.norritro.zahnarzt_app.SearchActivity;
import de.norritro.zahnarzt_app.StartActivity;
import de.norritro.zahnarzt_app.SurgeryDetailActivity;

/**
 * A left-to-right swipe (at least MIN_DIST_X_FLING wide, at most MAX_DIST_Y_FLING high) does what
 * the screen's back button does: the detail screen returns to the list it came from, the other
 * screens to the start screen.
 */
public class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {

	private final Activity activity;

	public MyOnGestureListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2.getX() - e1.getX() < Constants.MIN_DIST_X_FLING
				|| Math.abs(e2.getY() - e1.getY()) > Constants.MAX_DIST_Y_FLING) {
			return false;
		}
		Class<?> target = StartActivity.class;
		if (activity instanceof SurgeryDetailActivity) {
			if (StartActivity.lastActivity == Constants.FLING_HISTORY_ACTIVITY) {
				target = HistoryActivity.class;
			} else if (StartActivity.lastActivity == Constants.FLING_MAP_SEARCH_ACTIVITY) {
				target = MapSearchActivity.class;
			} else {
				target = SearchActivity.class;
			}
		}
		activity.startActivity(new Intent(activity, target));
		return true;
	}
}
