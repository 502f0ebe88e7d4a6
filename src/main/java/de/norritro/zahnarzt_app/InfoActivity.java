/*
 * Shows a text screen whose text, general info or disclaimer, is picked from a boolean extra of
 * the starting intent or of a later delivered one. Touches reach a GestureDetector with
 * MyOnGestureListener twice: through the layout's touch listener and through dispatchTouchEvent
 * for the whole window. The inherited bottom bar is bound after the layout is set, and a click on
 * the main layout hides it through setBottomBarBack.
 */
package de.norritro.zahnarzt_app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.norritro.zahnarzt_app.listener.GotoStartOnClickListener;
import de.norritro.zahnarzt_app.listener.MyOnGestureListener;

public class InfoActivity extends MainMenuActivity {

	private RelativeLayout info_main_layout;
	private GestureDetector myGesture;
	
	/**
	 * Binds the views, sets up the gesture detection, the back button and
	 * the bottom bar, and shows the info or disclaimer text.
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_info);

		RelativeLayout gestureZone = (RelativeLayout) findViewById(R.id.info_main_layout);
		myGesture = new GestureDetector(this, new MyOnGestureListener(this));

		gestureZone.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return myGesture.onTouchEvent(event);
			}
		});

		gestureZone.setClickable(true);	
		
		RelativeLayout header_small_back_btn = (RelativeLayout) findViewById(R.id.header_small_back_btn);
		header_small_back_btn.setOnClickListener(new GotoStartOnClickListener(this));		
		
		// Must run after setContentView, since it looks up the bar's views; the click handler
		// below relies on the fields it binds.
		super.setBottomBar();

		info_main_layout = (RelativeLayout) findViewById(R.id.info_main_layout);
		info_main_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setBottomBarBack();
				
			}
		});

		checkWhichTextToShow(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// getIntent still returns the first intent here, so the new one is passed on directly.
		checkWhichTextToShow(intent);	
	}

	private void checkWhichTextToShow(Intent intent) {
		TextView info_text = (TextView) findViewById(R.id.info_text);
		// Reset to the default text first, so an intent without the flag replaces a disclaimer
		// shown earlier.
		info_text.setText(R.string.info_text);

		Bundle extras = intent.getExtras();

		if (extras != null) {
			Log.e("TEST", "" + extras.getBoolean(Constants.INFO_DISCLAIMER_INTENT));
			if (extras.getBoolean(Constants.INFO_DISCLAIMER_INTENT, false)) {
				info_text.setText(R.string.disclaimer_info);
			}
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Normal dispatch runs first, but the value returned is the gesture detector's result, not
		// the one from the views.
		super.dispatchTouchEvent(ev);
		return myGesture.onTouchEvent(ev); 
	}
}
