/*
 * Splash screen that prepares both databases, restores the saved list of surgery ids into
 * StartActivity's history, then plays a frame animation and opens StartActivity once the
 * animation's total duration has passed. The ids come from a private file holding a serialized
 * ArrayList of Integer; any read failure is logged and leaves the list empty. The Timer scheduled
 * in onCreate fires on its own thread and calls goToMainActivity, which cancels the timer, so the
 * task runs once.
 */
package de.norritro.zahnarzt_app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import de.norritro.zahnarzt_app.db.DatabaseHelper;
import de.norritro.zahnarzt_app.db.GeoDatabaseHelper;
import de.norritro.zahnarzt_app.model.Surgery;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class IntroActivity extends Activity {
	private static final String LOG_TAG = "KZBV Intro";

	private static String filename = Constants.HISTORY_FILENAME;
	/**
	 * Starts empty so that a missing or unreadable history file simply skips the lookup below.
	 */
	private ArrayList<Integer> numbersHistory = new ArrayList<Integer>();

	private AnimationDrawable introAnimation;
	private Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		GeoDatabaseHelper geoDbHelper = new GeoDatabaseHelper(this);
		
		// createDatabase and a read open run for each helper before the history lookup reuses
		// dbHelper; an IOException here is only logged and startup continues.
		try {
			// create Database if not existing
			dbHelper.createDatabase();
			dbHelper.getReadableDatabase();
			geoDbHelper.createDatabase();
			geoDbHelper.getReadableDatabase();
			
			// close Database after usage
			dbHelper.close();
			geoDbHelper.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Database Error: " + e.getMessage());
		}

		FileInputStream fis = null;
		try {
			fis = openFileInput(filename);
			ObjectInputStream in = new ObjectInputStream(fis);
			numbersHistory = (ArrayList<Integer>) in.readObject();
			Log.d(LOG_TAG, "numbers: " + numbersHistory.toString());
			in.close();
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "File not found: " + e.getMessage());
		} catch (StreamCorruptedException e) {
			Log.e(LOG_TAG, "Stream corrupted: " + e.getMessage());
		} catch (IOException e) {
			Log.e(LOG_TAG, "IO Exception: " + e.getMessage());
		} catch (ClassNotFoundException e) {
			Log.e(LOG_TAG, "Class not Found: " + e.getMessage());
		} finally {
			// closes the file also when reading it failed
			try {
				if (fis != null) fis.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, "IO Exception: " + e.getMessage());
			}
		}

		// All saved ids are looked up in one call and handed to StartActivity; with no ids the
		// database is not opened again.
		if (numbersHistory.size() > 0) {
			dbHelper.getReadableDatabase();
			ArrayList<Surgery> hSurgeries = (ArrayList<Surgery>) dbHelper.getSurgeriesWithIds(numbersHistory);
			dbHelper.close();
			Log.d(LOG_TAG, "hSurgeries: " + hSurgeries.toString());

			StartActivity.addSurgeryToHistory(hSurgeries);
		}
		

		// Android requires the window feature to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_intro);

		ImageView intro_view = (ImageView) findViewById(R.id.intro_view);
		intro_view.setBackgroundResource(R.drawable.animation);
		introAnimation = (AnimationDrawable) intro_view.getBackground();

		// Create the Timer Task that will wait for the
		// completion of the Animation.
		// Then we can continue with StartActivity.
		timer = new Timer();
		int time_of_animation = 0;

		// Sums every frame's duration as the first delay, e.g. 20 frames of 100 ms give 2000 ms;
		// the 50 ms period has no effect because the first run cancels the timer.
		for (int i = 0; i < introAnimation.getNumberOfFrames(); i++) {
			time_of_animation += introAnimation.getDuration(i);
		}

		timer.scheduleAtFixedRate(new CheckAnimationTimerTask(),
				time_of_animation, 50);

	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Started here rather than in onCreate, because the animation only runs once the view is
		// attached to a visible window.
		introAnimation.start();
	}

	/**
	 * A closed intro, e.g. left with the back key, opens no start screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	/**
	 * Runs on the Timer thread; cancelling first stops further fixed-rate runs, and finish removes
	 * the intro from the back stack.
	 */
	private void goToMainActivity() {
		timer.cancel();

		Intent i = new Intent(IntroActivity.this, StartActivity.class);
		startActivity(i);

		finish();
	}

	class CheckAnimationTimerTask extends TimerTask {
		@Override
		public void run() {
			goToMainActivity();
		}
	}
}
