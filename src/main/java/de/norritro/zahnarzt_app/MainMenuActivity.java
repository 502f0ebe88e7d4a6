/*
 * Base activity for screens with a hideable bottom navigation bar, and home of the network checks.
 * A subclass calls setBottomBar after its layout is set; tapping the arrow runs
 * setBottomBarVisible, which attaches the nav button listeners, reveals a per-screen touch overlay
 * and schedules a one-shot hide timer. setBottomBarBack hides the bar again and is reached from
 * the timer task, a touch on the overlay, or any nav button. The search and map buttons open their
 * screens through AsyncTasks with a progress dialog, and the map task first checks internet
 * access, showing a NoInternetConnection dialog when that fails. Both network checks also write
 * StartActivity.internetAvailable.
 */
package de.norritro.zahnarzt_app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import de.norritro.zahnarzt_app.dialogs.NoInternetConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class that implements the MainMenu bottom
 * navigation bar.
 * @see MainMenuActivity#setBottomBarVisible()
 * 
 *
 */
public class MainMenuActivity extends FragmentActivity {
	private static final String LOG_TAG = "KZBV MainMenuActivity";

	/**
	 * Pending auto-hide timer; null when the bar is hidden or no hide is scheduled.
	 */
	private Timer bottomTimer;
	
	private Button arrowBtnBottom;
    private RelativeLayout arrowBtnBottomContainer;
    private RelativeLayout buttonsBottom;

    private Button homeButton;
    private Button searchButton;
    private Button mapSearchButton;
    private Button historyButton;

    private RelativeLayout homeButtonContainer;
    private RelativeLayout searchButtonContainer;
    private RelativeLayout mapSearchButtonContainer;
    private RelativeLayout historyButtonContainer;
    
    /**
     * Assigned in setBottomBar and used by the map task to show the no-internet dialog, so that
     * dialog needs setBottomBar to have run.
     */
    FragmentManager fragmentManager;
	
	
	/**
	 * binds some views and sets the OnClickListeners for showing the bottombar
	 */
	public void setBottomBar() {
		// Every view field stays null until this runs, so setBottomBarVisible and setBottomBarBack
		// may only be called afterwards, on a layout that contains these ids.
		fragmentManager = getSupportFragmentManager();

        arrowBtnBottomContainer = (RelativeLayout) findViewById(R.id.arrowBtnBottomContainer);
        arrowBtnBottom = (Button) findViewById(R.id.arrowBtnBottom);

        homeButtonContainer = (RelativeLayout) findViewById(R.id.homeBtnBottomContainer);
        searchButtonContainer = (RelativeLayout) findViewById(R.id.searchBtnBottomContainer);
        mapSearchButtonContainer = (RelativeLayout) findViewById(R.id.mapSearchBtnBottomContainer);
        historyButtonContainer = (RelativeLayout) findViewById(R.id.historyBtnBottomContainer);

        homeButton = (Button) findViewById(R.id.homeBtnBottom);
        searchButton = (Button) findViewById(R.id.searchBtnBottom);
        mapSearchButton = (Button) findViewById(R.id.mapSearchBtnBottom);
        historyButton = (Button) findViewById(R.id.historyBtnBottom);

        buttonsBottom = (RelativeLayout) findViewById(R.id.buttonsBottom);

        // Either the container or the arrow itself opens the bar.
        arrowBtnBottomContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setBottomBarVisible();
            }
        });

        arrowBtnBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setBottomBarVisible();
            }
        });
	}
	

	
	/**
	 * Method to show the Bottom Bar, which is hidden again after a delay
	 */
	public void setBottomBarVisible() {
		// cancel Timer that maybe was started with last call of this method
		if (bottomTimer != null) {
			bottomTimer.cancel();
			bottomTimer = null;
		}
		
		// arrow button and bottombar isn't in the same container 
		buttonsBottom.setVisibility(View.VISIBLE);
        arrowBtnBottom.setVisibility(View.INVISIBLE);

        // The buttons get their listeners only while the bar is shown; setBottomBarBack removes
        // them again.
        setOnClickListener();

        //create Touch Listener for GUI Elements that also need to
        // react on a Touch Event and reset the Bottombar
        OnTouchContainer onTouchContainer = new OnTouchContainer();

        
        // An exact class match picks the overlay view of the current screen; it is made visible
        // and any touch on it hides the bar. A class not listed here, or a subclass of a listed
        // one, gets no overlay.
        if (getClass().equals(SearchActivity.class)) {
        	findViewById(R.id.click_container_bottom_bar).setVisibility(View.VISIBLE);
        	findViewById(R.id.click_container_bottom_bar).setOnTouchListener(onTouchContainer);
        	
        } else if (getClass().equals(SurgeryDetailActivity.class)) {
        	findViewById(R.id.scroll_view_detail).setVisibility(View.VISIBLE);
        	findViewById(R.id.scroll_view_detail).setOnTouchListener(onTouchContainer);
        } else if (getClass().equals(InfoActivity.class)) {
        	findViewById(R.id.container_bottom_info).setVisibility(View.VISIBLE);
        	findViewById(R.id.container_bottom_info).setOnTouchListener(onTouchContainer);
        } else if (getClass().equals(HistoryActivity.class)) {
        	findViewById(R.id.container_bottom_history).setVisibility(View.VISIBLE);
        	findViewById(R.id.container_bottom_history).setOnTouchListener(onTouchContainer);
        } else if (getClass().equals(MapSearchActivity.class)) {
        	findViewById(R.id.container_bottom_map).setVisibility(View.VISIBLE);
        	findViewById(R.id.container_bottom_map).setOnTouchListener(onTouchContainer);
        }
        
        
        
        // Always true here because of the reset above; the bar hides
        // TIME_TO_WAIT_AFTER_BOTTOM_BAR_SHOWN ms after the latest show.
        if( bottomTimer == null)
		{
				
			bottomTimer = new Timer();
			WaitAfterBottomBarShownTimerTask bottomTimerTask = new WaitAfterBottomBarShownTimerTask();
			bottomTimer.schedule (bottomTimerTask, Constants.TIME_TO_WAIT_AFTER_BOTTOM_BAR_SHOWN);
		}
	}
	
	/**
	 * shows only the arrow to pull up the bottom bar
	 */
	public void setBottomBarBack() {
		// Can be called repeatedly: the timer is only cancelled when one is pending, and hiding an
		// already hidden bar changes nothing.
		buttonsBottom.setVisibility(View.INVISIBLE);
        arrowBtnBottom.setVisibility(View.VISIBLE);
        
        removeOnClickListener();
        if(bottomTimer != null)
        {
        	bottomTimer.cancel();
        	bottomTimer = null;
        }
            
	}
	

    /**
     * One listener instance per button type is shared by the button and its container, so both
     * react the same way.
     */
    private void setOnClickListener() {
        // Bottom Navbar
    	HomeButtonClickListener homeButtonClickListener = new HomeButtonClickListener();
    	homeButtonContainer.setOnClickListener(homeButtonClickListener);
        homeButton.setOnClickListener(homeButtonClickListener);

        SearchButtonClickListener searchButtonClickListener = new SearchButtonClickListener();
        searchButtonContainer.setOnClickListener(searchButtonClickListener);
        searchButton.setOnClickListener(searchButtonClickListener);

        MapSearchButtonClickListener mapSearchButtonClickListener = new MapSearchButtonClickListener();
        mapSearchButtonContainer.setOnClickListener(mapSearchButtonClickListener);
        mapSearchButton.setOnClickListener(mapSearchButtonClickListener);

        HistoryButtonClickListener historyButtonClickListener = new HistoryButtonClickListener();
        historyButtonContainer.setOnClickListener(historyButtonClickListener);
        historyButton.setOnClickListener(historyButtonClickListener);

    }

    /**
     * Clears the four buttons' listeners, and for the current screen's class detaches the
     * overlay's touch listener and sets it GONE so it stops catching touches and takes no space;
     * the search screen's overlay also loses its click listener.
     */
    private void removeOnClickListener() {
    	homeButton.setOnClickListener(null);
    	searchButton.setOnClickListener(null);
    	mapSearchButton.setOnClickListener(null);
    	historyButton.setOnClickListener(null);

        if (getClass().equals(SearchActivity.class))
        {
        	findViewById(R.id.click_container_bottom_bar).setOnTouchListener(null);
            findViewById(R.id.click_container_bottom_bar).setOnClickListener(null);
        	findViewById(R.id.click_container_bottom_bar).setVisibility(View.GONE);
        	
        } else if (getClass().equals(SurgeryDetailActivity.class))
        {
        	findViewById(R.id.scroll_view_detail).setOnTouchListener(null);
        	findViewById(R.id.scroll_view_detail).setVisibility(View.GONE);
        } else if (getClass().equals(InfoActivity.class))
        {
        	findViewById(R.id.container_bottom_info).setOnTouchListener(null);
        	findViewById(R.id.container_bottom_info).setVisibility(View.GONE);
        } else if (getClass().equals(HistoryActivity.class))
        {
        	findViewById(R.id.container_bottom_history).setOnTouchListener(null);
        	findViewById(R.id.container_bottom_history).setVisibility(View.GONE);
        } else if (getClass().equals(MapSearchActivity.class))
        {
        	findViewById(R.id.container_bottom_map).setOnTouchListener(null);
            findViewById(R.id.container_bottom_map).setVisibility(View.GONE);		
            }
        

    }
    
    /**
     * Checks only the device's active network state, with no request sent; the result is also
     * stored in the shared static StartActivity.internetAvailable.
     */
    public boolean isNetworkAvailable() {

    	ConnectivityManager cm = (ConnectivityManager)
    			getSystemService(CONNECTIVITY_SERVICE);
    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	if (netInfo != null && netInfo.isConnectedOrConnecting()) {
    		StartActivity.internetAvailable = true;
    		return true;
    	}
    	StartActivity.internetAvailable = false;
    	return false;
    }
    /**
     * Does network I/O, so it must be called off the main thread, as the map task does from
     * doInBackground.
     */
    public boolean isInternetAvailable() throws IOException {

		Log.e(LOG_TAG, "checking for Internet");
		if(isNetworkAvailable()) {
    		Log.e(LOG_TAG, "network available");
    		
			try {
				// A request to a fixed address counts as internet only when it answers with HTTP
				// status 200; connecting may take up to 1500 ms.
				HttpURLConnection urlc = (HttpURLConnection) 
						(new URL("http://www.google.com").
								openConnection());
				urlc.setRequestProperty("User-Agent", "Test");
				urlc.setRequestProperty("Connection", "close");
				urlc.setConnectTimeout(1500);
				urlc.connect();
				StartActivity.internetAvailable = (urlc.getResponseCode() == 200);
				urlc.disconnect();
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error checking internet connection", e);
				// Rethrown after logging so the caller decides; the map task treats it as no
				// internet.
				throw e;
			}
    	} else {
    		Log.e(LOG_TAG, "No network available!");
    		StartActivity.internetAvailable = false;
    	}
		
		return StartActivity.internetAvailable;
    }
	
    private class SearchButtonClickListener implements View.OnClickListener {
    	
        @Override
        public void onClick(View view) {
            setBottomBarBack();
            // No new search screen is opened when the current screen already is the search screen;
            // the bar is hidden either way.
            if (!MainMenuActivity.this.getClass().equals(SearchActivity.class)) {
    	    	new LoadingStartSearchActivityTask().execute();
            }
        }
    }
    
    private class MapSearchButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            setBottomBarBack();

            if (!MainMenuActivity.this.getClass().equals(MapSearchActivity.class)) {

            	// The connectivity check runs inside the task, so a tap shows the progress dialog
            	// even when the result turns out to be no internet.
            	new LoadingStartMapSearchActivityTask().execute();
            }
        }
    }
    
    private class HistoryButtonClickListener implements View.OnClickListener {


        @Override
        public void onClick(View view) {
            setBottomBarBack();

            if (!MainMenuActivity.this.getClass().equals(HistoryActivity.class)) {
                // History opens directly, without a task or progress dialog.
                Intent intent = new Intent(getApplicationContext(), HistoryActivity.class);
                startActivity(intent);
            }
        }
    }
    
    private class HomeButtonClickListener implements View.OnClickListener {

		

        @Override
        public void onClick(View view) {
        	
            Log.d(LOG_TAG, "homeButton clicked");
        	setBottomBarBack();
        	
        	Intent start_intent = new Intent(getApplicationContext(), StartActivity.class);
            // Unlike the other buttons, home starts StartActivity with no check of the current
            // screen.
            startActivity(start_intent);
        }
    }
    
    /**
     * Shows a progress dialog on the UI thread, starts the search screen from doInBackground, then
     * dismisses the dialog in onPostExecute.
     */
    private class LoadingStartSearchActivityTask extends AsyncTask<Void, Void, Void> {

    	Dialog progress;
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		if (MainMenuActivity.this != null) {
    			progress = ProgressDialog.show(MainMenuActivity.this, 
    					MainMenuActivity.this.getString(R.string.loading_header),
    					MainMenuActivity.this.getString(R.string.loading_content));
    		}
    	}
    	@Override
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);

    		if (progress != null) {
    			progress.dismiss();
    		}
    	}

		@Override
		protected Void doInBackground(Void... arg0) {
			Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
			startActivity(intent);
			
			return null;
		}
    	
    }
    
    private class LoadingStartMapSearchActivityTask extends AsyncTask<Void, Void, Void> {

    	Dialog progress;
    	/**
    	 * Defaults to true and is only set false in doInBackground; onPostExecute reads it after
    	 * the background work has finished.
    	 */
    	boolean hasInternet = true;
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		if (MainMenuActivity.this != null) {
    			progress = ProgressDialog.show(MainMenuActivity.this, 
    					MainMenuActivity.this.getString(R.string.loading_header),
    					MainMenuActivity.this.getString(R.string.loading_content));
    		}
    	}
    	@Override
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);

    		if (progress != null) {
    			progress.dismiss();
    		}
    		
    		if (!hasInternet) {
				DialogFragment noInternet = new NoInternetConnection();
				// Shown through the fragmentManager bound in setBottomBar, under the tag
				// noInternet.
				noInternet.show(fragmentManager, "noInternet");
			}
    	}

		@Override
		protected Void doInBackground(Void... arg0) {
			
			try {
				// Both a false result and an IOException leave the map screen unopened and lead to
				// the dialog in onPostExecute.
				if (isInternetAvailable()) {
					Intent intent = new Intent(getApplicationContext(), MapSearchActivity.class);
					startActivity(intent);			
				} else {
					hasInternet = false;
				}
			} catch (IOException e) {
				hasInternet = false;
			}
			
			return null;
		}
    	
    }
    
    /**
     * Runs on the Timer thread, so the UI change is posted with runOnUiThread; setBottomBarBack
     * there stops and clears bottomTimer, which lets the next show create a new timer.
     */
    private class WaitAfterBottomBarShownTimerTask extends TimerTask{

    	@Override
    	public void run()
    	{
    		Log.d(LOG_TAG, "timer off, do search");
    	
    		runOnUiThread(new Runnable() {
    			
    			@Override
    			public void run() {
    				setBottomBarBack();
    				
    			}
    		});
    	}
    	
    }

    private class OnTouchContainer implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Log.d(LOG_TAG, "touched");
            setBottomBarBack();
            // Returning true consumes the touch so it does not reach the views under the overlay;
            // each touch hides the bar.
            return true;
        }
    }
}
