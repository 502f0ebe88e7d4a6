/*
 * Runs the app's start screen and its start-up work. On the first creation in a process it
 * prepares both databases, reads the stored history IDs in the background and plays a frame
 * animation. A timer fires once the frames have run and calls doStuffAfterIntro, which flips to
 * the menu, loads the history and starts CheckForDatabaseUpdateTask. That task asks the server API
 * for deleted surgeries and whether new data exist, and may lead to DownloadFileTask, which saves
 * a CSV file, imports it and records the update time. Static lists of search results and history
 * are shared with the other screens.
 */
package de.norritro.zahnarzt_app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.norritro.zahnarzt_app.db.DatabaseHelper;
import de.norritro.zahnarzt_app.db.GeoDatabaseHelper;
import de.norritro.zahnarzt_app.dialogs.ChooseNewDatabaseDialog;
import de.norritro.zahnarzt_app.dialogs.ForceDatabaseDownloadDialog;
import de.norritro.zahnarzt_app.dialogs.GotoGPSSettings;
import de.norritro.zahnarzt_app.dialogs.NoInternetConnection;
import de.norritro.zahnarzt_app.dialogs.NoInternetDatabaseDownloadDialog;
import de.norritro.zahnarzt_app.dialogs.NotEnoughStorageDialog;
import de.norritro.zahnarzt_app.model.MyLocation;
import de.norritro.zahnarzt_app.model.Position;
import de.norritro.zahnarzt_app.model.Surgery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StreamCorruptedException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends MainMenuActivity {

	private final static String LOG_TAG = "DentalApp Start"; 
	
	/**
	 * Directory, without a trailing slash, that DownloadFileTask chose for the CSV file.
	 * createDatabase, updateDatabase and deleteCSVFile all append the CSV file name to it, so it
	 * must be set before any of them runs.
	 */
	private String actual_filepath = "";	
	
	/**
	 * Once startForceDownload sets it, every later download in this activity requests
	 * Constants.TIMESTAMP_1970 instead of the stored timestamp, and a failed download offers only
	 * a retry button.
	 */
	public boolean forceDownload = false;
	
	/**
	 * Created on the UI thread by startDownloadOfFile and shown by DownloadFileTask. It is set to
	 * null after an error answer, which is why the other users check it for null.
	 */
	private ProgressDialog downloadProgressDialog;
	private DatabaseHelper dbHelper;

	/**
	 * Holds the session of whichever task logged in last. CheckForDatabaseUpdateTask and
	 * DownloadFileTask each assign it from HttpAPIMethods.login() and pass it to logout at the
	 * end.
	 */
	private HttpClient actualHttpClient;
	
	private ViewFlipper flipper;
	
	/**
	 * Static, so the other screens read the same list objects. setNewSurgerieList and the list
	 * overload of addSurgeryToHistory refill them in place, so references held elsewhere see the
	 * new contents.
	 */
	public static ArrayList<Surgery> historySurgeries;
	public static ArrayList<Surgery> surgeries;
	
	public static MyLocation actual_location;
	
	public static MyLocation last_gps_loc;
	
	public static boolean internetAvailable = false;
	public static boolean positionAvailable = false;
	
	public static boolean cityInput = false;
	
	public static volatile boolean isDialogOpen = false;

	/** the list the detail screen was opened from: 0 search, 1 map, 2 history (the FLING_* codes) */
	public static int lastActivity;

	private Position pos;
	
	private Button searchBtn;
	private RelativeLayout searchButtonContainer;
	
	private RelativeLayout mapSearchBtnContainer;
	private Button mapSearchBtn;
	
	private RelativeLayout historyBtnContainer;
	private Button historyBtn;
	
	private RelativeLayout infoBtnContainer;
	private Button infoBtn;
	
	private TextView start_disclaimer;
	private TextView start_disclaimer_read_more;
	
	FragmentManager fragmentManager;
	
	private Timer timer;
	
	/**
	 * Static, so it outlives a recreated activity: the intro and the database setup in onCreate
	 * run only until doStuffAfterIntro clears it.
	 */
	private static boolean showIntro = true;
	
	// die Frames der Animation in einem ViewFlipper-Layout
	private AnimationDrawable introAnimation;

	/**
	 * IDs of the history entries as read from Constants.HISTORY_FILENAME by LoadHistoryTask. It
	 * stays empty when that file is missing or unreadable, and doStuffAfterIntro then skips the
	 * history load.
	 */
	private ArrayList<Integer> numbersHistory = new ArrayList<Integer>();
	
	
	/**
	 * Reset to true at the start of each download. It is cleared when neither internal nor mounted
	 * external storage has room for the announced file length.
	 */
	private boolean storageAvailable = true;
	private ForceDatabaseDownloadDialog forceDatabaseDownloadDialog;
	/**
	 * Taken once in onCreate. saveTimestampOfLastUpdateToFile stores this creation time, not the
	 * time the download finished, as the timestamp of the last update.
	 */
	private Timestamp tstamp;
	/**
	 * Timestamp string read back from Constants.LAST_UPDATE_DATABASE_FILENAME. Empty means no
	 * update has been stored yet, and every request then sends Constants.INIT_DB_DATE instead.
	 */
	private String old_tstamp = "";
	
	/**
	 * Builds the screen and wires the buttons. The search buttons are bound in onResume instead,
	 * together with the Position they depend on.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Crashlytics.start(this);

		tstamp = new Timestamp(System.currentTimeMillis());
		
		setContentView(R.layout.flipper);
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));

		// The database helper, the fragment manager and the buttons are set up on every creation;
		// the database setup, history loading and timer run only on the intro launch. Database
		// errors are logged and startup continues.
		dbHelper = new DatabaseHelper(this);
		fragmentManager = getSupportFragmentManager();
		if(StartActivity.showIntro) {
			Log.e(LOG_TAG,"TEST Error f\u00fcr databse import"); 
			System.out.println(false);
			
			try {
				System.out.println("CREATE DATABASE");
				// The helper is opened and closed at once so that database creation and the first
				// open happen during the intro rather than at the first query.
				dbHelper.createDatabase();
				dbHelper.getReadableDatabase();
				dbHelper.close();
				System.out.println("CLOSE DATABASE");
			} catch (IOException e) {
				Log.e(LOG_TAG,"Database Error: " + e.getMessage());
			}
					
			GeoDatabaseHelper geoDbHelper = new GeoDatabaseHelper(this);
			
			try {
				geoDbHelper.createDatabase();
				geoDbHelper.getReadableDatabase();	
				geoDbHelper.close();
			} catch (IOException e) {
				Log.e(LOG_TAG,"Database Error: " + e.getMessage());
			}		
			
			// Reads the stored history IDs off the UI thread; doStuffAfterIntro later turns them
			// into Surgery objects.
			new LoadHistoryTask().execute();
			// "intro_view" ein ImageView im Start-Layout
			ImageView intro_view = (ImageView) this.findViewById(R.id.intro_view);
			// Animation als ImageView-Background zuweisen
			intro_view.setBackgroundResource(R.drawable.animation);
			introAnimation = (AnimationDrawable) intro_view.getBackground();
			
			timer = new Timer();
			// The first timer run is delayed by the sum of all frame durations. For example,
			// frames of 100, 150 and 250 ms give 500 ms.
			int timeOfAnimation = 0;
			for (int i = 0; i < introAnimation.getNumberOfFrames(); ++i) {
				timeOfAnimation += introAnimation.getDuration(i);
			}
			// The 50 ms period gives no second run: doStuffAfterIntro cancels the timer on its
			// first run, and Timer.cancel lets the running task finish but schedules nothing
			// further.
			timer.scheduleAtFixedRate(new CheckAnimationTimerTask(), timeOfAnimation, 50);
			
		
			surgeries = new ArrayList<Surgery>();
			// The history list is kept if another screen already created it; only the search
			// results start empty.
			if(historySurgeries == null) {
				historySurgeries = new ArrayList<Surgery>();
			}
		}
		else {
			doStuffAfterIntro();
		}
		
		mapSearchBtnContainer = (RelativeLayout) findViewById(R.id.mapSearchBtnContainer);
		mapSearchBtn = (Button) findViewById(R.id.mapSearchBtn);
		
		mapSearchBtnContainer.setOnClickListener(new mapSearchButtonOnClickListener());
		mapSearchBtn.setOnClickListener(new mapSearchButtonOnClickListener());
		
		historyBtnContainer = (RelativeLayout) findViewById(R.id.historyBtnContainer);
		historyBtn = (Button) findViewById(R.id.historyBtn);
		
		historyBtnContainer.setOnClickListener(new HistoryButtonOnClickListener());
		historyBtn.setOnClickListener(new HistoryButtonOnClickListener());
		
		// Disclaimer
		start_disclaimer = (TextView) findViewById(R.id.start_disclaimer);
		start_disclaimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent (getApplicationContext(), InfoActivity.class);
				intent.putExtra(Constants.INFO_DISCLAIMER_INTENT, true);
				startActivity(intent);
			}
		});
		
		start_disclaimer_read_more = (TextView) findViewById(R.id.start_disclaimer_read_more);
		start_disclaimer_read_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent (getApplicationContext(), InfoActivity.class);
				intent.putExtra(Constants.INFO_DISCLAIMER_INTENT, true);
				startActivity(intent);
			}
		});

		
		infoBtnContainer = (RelativeLayout) findViewById(R.id.infoBtnContainer);	
		infoBtnContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent (getApplicationContext(), InfoActivity.class);
				intent.putExtra(Constants.INFO_DISCLAIMER_INTENT, false);
				startActivity(intent);
			}
		});
		
		infoBtn = (Button) findViewById(R.id.infoBtn);
		infoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent (getApplicationContext(), InfoActivity.class);
				intent.putExtra(Constants.INFO_DISCLAIMER_INTENT, false);
				startActivity(intent);
			}
		});
	}

	
	/**
	 * Called from the timer thread after the intro, or on the UI thread from onCreate when there
	 * is no intro. For the first case, the view change, the update task and the Play services
	 * dialog are each posted to the UI thread.
	 */
	private void doStuffAfterIntro() {
		// Timer stoppen
		if(timer != null) {
			// Cancelling first makes sure the timer fires this method only once.
			timer.cancel();
			timer = null;
		}

		// Cleared before introAnimation is set to null on the UI thread, so onWindowFocusChanged
		// no longer starts the animation.
		StartActivity.showIntro = false;
		
		// Wenn ViewFlipper - Flipper to Start Screen
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				flipper.showNext();			
				// cleared on the UI thread, which alone starts the animation
				introAnimation = null;
			}
		});
		
		try
		{
			// A missing file leaves old_tstamp empty, the state of an app that has never stored an
			// update.
			FileInputStream fis = openFileInput(Constants.LAST_UPDATE_DATABASE_FILENAME);
			ObjectInputStream in = new ObjectInputStream(fis);					
			old_tstamp = (String) in.readObject();
			Log.d(LOG_TAG,"old_tstamp: " + old_tstamp);
			in.close();
			fis.close();

		} catch(FileNotFoundException e) {
			Log.d(LOG_TAG,"File not found: " + e.getMessage());
		} catch(StreamCorruptedException e) {
			Log.e(LOG_TAG, "Stream corrupted: " + e.getMessage());
		} catch (IOException e) {
			Log.e(LOG_TAG, "IO Exception: " + e.getMessage());
		} catch (ClassNotFoundException e) {
			Log.e(LOG_TAG, "Class not Found: " + e.getMessage());
		}
		
		// Starte Hintergrundtask
		runOnUiThread(new Runnable() {						
			@Override
			public void run() {
				// The AsyncTask is created and executed on the UI thread, since this method may be
				// running on the timer thread.
				CheckForDatabaseUpdateTask checkForDatabaseUpdate = new CheckForDatabaseUpdateTask();
				checkForDatabaseUpdate.execute();
			}
		});		
		
		// Historyeinträge
		if(numbersHistory.size() > 0) {
			// Loads the Surgery rows for the stored IDs and replaces the history contents with
			// them, in the order the helper returns them. The database access runs on whichever
			// thread called this method.
			dbHelper.getReadableDatabase();
			ArrayList<Surgery> hSurgeries = (ArrayList<Surgery>) dbHelper.getSurgeriesWithIds(numbersHistory);
			dbHelper.close();
			Log.d(LOG_TAG,"hSurgeries: " + hSurgeries.toString());	
			addSurgeryToHistory(hSurgeries);
		}

		// Any result other than SUCCESS shows the Play services error dialog for that status, with
		// request code 1, on the UI thread.
		final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		
		// Showing status
		if(status==ConnectionResult.SUCCESS) {
			Log.d(LOG_TAG,"SUCCESS");
		} else {
			Log.d(LOG_TAG,"NOT SUCCESS");
			runOnUiThread(new Runnable() {						
				@Override
				public void run() {
					int requestCode = 1;
					Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, StartActivity.this, requestCode); 
					dialog.show();
				}
			});
		}
	}
	
	
	/**
	 * Marks every later download as forced and shows the download dialog, which can't be dismissed
	 * by back or outside touches.
	 */
	public void startForceDownload() {
		forceDownload = true;
		
		forceDatabaseDownloadDialog = new ForceDatabaseDownloadDialog(StartActivity.this);
		forceDatabaseDownloadDialog.show(fragmentManager, "force_download");
		forceDatabaseDownloadDialog.setCancelable(false);
	}
	
	/**
	 * Checks the connection on a new thread because isInternetAvailable can throw IOException. A
	 * missing connection and that exception both lead to the same non-cancelable dialog.
	 */
	public void startDownloadOfFile(final boolean update) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					if(isInternetAvailable()) {
						// starte Downloadvorgang
						runOnUiThread(new Runnable() {						
							@SuppressLint("NewApi")
							@Override
							public void run() {
								// Posted before the task below is executed. Runnables posted from
								// one thread run in order on the UI thread, so the dialog exists
								// when DownloadFileTask.onPreExecute posts its show call. The null
								// number format hides the count text on API levels above 10.
								downloadProgressDialog = new ProgressDialog(StartActivity.this);
								downloadProgressDialog.setMessage(getString(R.string.dialog_downloading_csv_file));
								downloadProgressDialog.setIndeterminate(false);
								downloadProgressDialog.setMax(100);
								if(Build.VERSION.SDK_INT > 10)
									downloadProgressDialog.setProgressNumberFormat(null);
								downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							}
						});
						
						// update decides later whether the CSV rebuilds the table (false) or
						// updates it (true).
						DownloadFileTask downloadFile = new DownloadFileTask(update);
						downloadFile.execute();
					}
					else {
						NoInternetDatabaseDownloadDialog noInternetDatabaseDownloadDialog = new NoInternetDatabaseDownloadDialog(StartActivity.this);
						noInternetDatabaseDownloadDialog.show(fragmentManager, "no_internet_database_download");
						noInternetDatabaseDownloadDialog.setCancelable(false);
					}
				} catch (IOException e) {
					NoInternetDatabaseDownloadDialog noInternetDatabaseDownloadDialog = new NoInternetDatabaseDownloadDialog(StartActivity.this);
					noInternetDatabaseDownloadDialog.show(fragmentManager, "no_internet_database_download");
					noInternetDatabaseDownloadDialog.setCancelable(false);
				}
			}
		};
		
		thread.start();
	}
	
	/**
	 * @return whether the CSV was imported; the CSV is deleted either way
	 */
	private boolean createDatabase() {
		boolean imported = false;
		// CSV-File einlesen
		try {
			// An IOException from the import leaves imported false. The file is still deleted
			// below, so a failed import can only be retried with a new download.
			dbHelper.getWritableDatabase();
			dbHelper.createSurgeriesTableFromCSV(actual_filepath, Constants.CSV_FILENAME_API);
			dbHelper.close();
			imported = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		deleteCSVFile();
		return imported;
	}
	
	/**
	 * @return whether the CSV was imported; the CSV is deleted either way
	 */
	private boolean updateDatabase() {
		boolean imported = false;
		// CSV-File einlesen zum Updaten
		try {
			dbHelper.getWritableDatabase();
			// Same order of steps as createDatabase, but the CSV rows are applied to the existing
			// table through updateSurgeriesFromCSV.
			dbHelper.updateSurgeriesFromCSV(actual_filepath, Constants.CSV_FILENAME_API);
			dbHelper.close();
			imported = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		deleteCSVFile();
		return imported;
	}
	
	private void deleteCSVFile() {
		// nun kann Datei geloescht werden
		String path = actual_filepath + "/" + Constants.CSV_FILENAME_API; 
			
		File file = new File(path);
		
		try {
	        // Opening the file tests that it exists and is readable. If it doesn't exist,
	        // FileNotFoundException skips the delete and the method ends silently.
	        FileInputStream fis = new FileInputStream(file);
	        fis.close();
	        
	        file.delete();

	    } catch (FileNotFoundException e) {
	       
	    } catch (IOException e) {
	       
	    }
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);

    	// starte Animation
    	if(showIntro) {
    		// Starting here rather than in onCreate means the drawable is attached to the window
    		// when it runs. This is only reached while showIntro is true. introAnimation is set to
    		// null on this thread alone, after showIntro is cleared, so it can't turn null here.
    		introAnimation.start();  
    	}
    }
	
	/**
	 * Runs on every return to the screen. It resets cityInput and creates a new Position, so pos
	 * is set whenever onPause runs after it.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		cityInput = false;
		
		pos = new Position(StartActivity.this);
		
		searchButtonContainer = (RelativeLayout) findViewById(R.id.searchBtnContainer);
		searchBtn = (Button) findViewById(R.id.searchBtn);

		searchButtonContainer.setOnClickListener(new searchButtonOnClickListener());
		searchBtn.setOnClickListener(new searchButtonOnClickListener());
	}
	
    @Override
    protected void onPause()
    {   
        super.onPause();
        // Stops the location updates of the Position created in the matching onResume.
        pos.stopUsingGPS();        
    }
	
	/**
	 * Keeps the same list object when one exists, so references to surgeries held by other screens
	 * see the new results. A copy of list is made only when the field is null.
	 */
	public static void setNewSurgerieList(List<Surgery> list) { 
		if(surgeries != null) {
			surgeries.clear();
			surgeries.addAll(list);
		} else {
			surgeries = new ArrayList<Surgery>(list);
		}
	}
	
	/**
	 * Replaces the whole history with list, creating the list only if the field is null.
	 */
	public static void addSurgeryToHistory(ArrayList<Surgery> list) {
		if(historySurgeries != null) {
			historySurgeries.clear();
		} else {
			historySurgeries = new ArrayList<Surgery>();
		}
		historySurgeries.addAll(list);
	}
	
	/**
	 * Puts surgery at the front of the history, most recent first, by reversing, appending and
	 * reversing back. Example with [A, B, C] and B: remove gives [A, C], reverse gives [C, A], add
	 * gives [C, A, B], reverse gives [B, A, C]. contains and remove rely on Surgery.equals, and
	 * historySurgeries must not be null here.
	 */
	public static void addSurgeryToHistory(Surgery surgery) { 
		if(historySurgeries.contains(surgery)) {
			// wenn Surgery schon in der Liste ist, dann lösche erst und füge dann erneut ein damit sie an die erste Stelle rückt
			historySurgeries.remove(surgery);
			Collections.reverse(historySurgeries);
			historySurgeries.add(surgery);
			Collections.reverse(historySurgeries);
			
		} else if(historySurgeries.size() >= Constants.MAX_ITEMS_HISTORY) {
			// lösche ältesten Eintrag
			// neue Liste
			Collections.reverse(historySurgeries);

			// Full history: after the reverse the oldest entry comes first, so subList(1, size)
			// drops it. With a limit of 3, [A, B, C] plus D gives [C, B, A], then [B, A], then [B,
			// A, D], and finally [D, A, B]. Unlike the other two branches, this one assigns a new
			// list object to historySurgeries.
			ArrayList<Surgery> temp = new ArrayList<Surgery>();
			temp.addAll(historySurgeries.subList(1, historySurgeries.size()));
			
			historySurgeries = temp;
			historySurgeries.add(surgery);
			Collections.reverse(historySurgeries);
			
		} else {
			// Room left: the same reverse, append and reverse puts the new entry first.
			Collections.reverse(historySurgeries);
			historySurgeries.add(surgery);
			Collections.reverse(historySurgeries);
		}
	}
	
	/**
	 * Removes only the first entry with the given id; no match leaves the list unchanged.
	 */
	public static void deleteSurgeryFromHistory(int id) {
		for(int i=0; i<historySurgeries.size(); i++) {
			if(historySurgeries.get(i).getId() == id) {
				historySurgeries.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Free bytes on the data partition. restat reloads the figures for the path before they are
	 * read.
	 */
	@SuppressLint("NewApi")
	public static long remainingLocalStorage() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		
		stat.restat(Environment.getDataDirectory().getPath());
		
		long bytesAvailable;
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			// Both factors are cast to long before multiplying, so large volumes can't overflow
			// int. For example, 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000,
			// above Integer.MAX_VALUE.
			bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		}
		else {
			bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		}
		
		return bytesAvailable;
	}
	
	/**
	 * Free bytes on the primary external storage, computed the same way. It doesn't check that the
	 * storage is mounted; DownloadFileTask does that itself.
	 */
	@SuppressLint("NewApi")
	public static long remainingExternalStorage() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		
	    long bytesAvailable;
	    if (android.os.Build.VERSION.SDK_INT >= 21) {
	        bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
	    }
	    else {
	        bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
	    }
	    
	    return bytesAvailable;
	}
	
	/**
	 * Runs on the background thread of CheckForDatabaseUpdateTask before shouldDatabaseBeUpdated,
	 * so both read the same stored Constants.UPDATE_DATE; only shouldDatabaseBeUpdated overwrites
	 * it. The server is not asked while the interval runs or when no HTTP session exists.
	 */
	private void checkForDeletedSurgeries() {

		SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        // A missing preference reads as 0, which is treated as a last check at the epoch.
        long update_time = sharedPref.getLong(Constants.UPDATE_DATE,0);
     
        // update interval (in Tagen)
        long update_interval = Constants.UPDATE_INTERVAL;
        
        // millisekunden in Tage umrechnen und dann mit Updateintervall vergleichen
        if(System.currentTimeMillis()< (update_interval * 24 * 3600 * 1000 + update_time)) {  
        	Log.i(LOG_TAG,"Update Inerval not over");
        }
        else {
        	// The interval is in days and is converted to milliseconds before adding. Because
        	// update_interval is a long, the product is computed in long. With an interval of 7
        	// days, 7 * 24 * 3600 * 1000 = 604,800,000 ms must have passed since update_time for
        	// this branch to run.
        	if(actualHttpClient != null) {
        		Log.i(LOG_TAG,"Check for deleted surgeries");
        		try {
        			HttpPost httpPost = new HttpPost(Constants.URL_API_DELETED);

        			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        			// The server is asked for deletions since the last stored update, or since
        			// Constants.INIT_DB_DATE when none is stored.
        			if(old_tstamp.equals("")) {
        				nameValuePairs.add(new BasicNameValuePair(Constants.API_DELETED_FIELD, Constants.INIT_DB_DATE));
        			} else {
        				nameValuePairs.add(new BasicNameValuePair(Constants.API_DELETED_FIELD, old_tstamp));
        			}
        			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        			HttpResponse response = actualHttpClient.execute(httpPost);

        			int status_code = response.getStatusLine().getStatusCode();

        			if(status_code == 200) {
        				HttpEntity entity = response.getEntity();

        				if (entity != null) {
        					InputStream instream = entity.getContent();
        					BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
        					StringBuilder sb = new StringBuilder();

        					String line = null;
        					while ((line = reader.readLine()) != null) {
        						sb.append(line + "\n");
        					}
        					String result = sb.toString();
        					
        					instream.close();

        					Log.d(LOG_TAG,"result:  " + result);	
        					
        					// erstes Zeichen sowie letztes Zeichen samt Zeilenumbruch entfernen
        					result = result.substring(1, result.length()-2);
        					
        					// The substring call above drops the first character, and the last one
        					// together with the newline the loop appended. A one-line body
        					// ["12","34"] becomes "12","34", which splits into two IDs whose
        					// quotes are stripped to 12 and 34. A body [] becomes empty and
        					// deletes nothing.
        					if(result.length() > 0) {
        						String[] ids = result.split(",");

        						int id_int;
        						for(String id : ids) {
        							try{
        								// An ID that isn't a number after its quotes are removed
        								// is logged and skipped, and the remaining IDs are still
        								// processed. Any other exception leaves the whole loop
        								// through the outer catch.
        								id_int = Integer.parseInt(id.replaceAll("\"", ""));
        								Log.d(LOG_TAG,"delete id: " + id_int);	
        								// A separate helper is opened and closed per ID, so each
        								// deletion stands on its own. An ID that is in the stored
        								// history list is also removed from historySurgeries.
        								DatabaseHelper databaseHelper = new DatabaseHelper(this);
        								databaseHelper.deleteSurgery(id_int);
        								databaseHelper.close();
        								
        								// falls Zahnarztpraxis gelöscht wurde, dann lösche diese auch aus History
        								if(numbersHistory.contains(id_int)) {
        									deleteSurgeryFromHistory(id_int);
        								}
        								
        								
        							} catch(NumberFormatException e) {
        								Log.e(LOG_TAG, e.getMessage());
        							}
        						}
        					}
        				}
        			}
        		} catch(Exception e) {
        			Log.e(LOG_TAG,"error: " + e.getMessage());			
        		}
        	}
        }
	}
		
	/**
	 * Decides whether new data exist on the server. A response that parses as a JSON object counts
	 * as no update; any body that JSONObject rejects counts as an update. It returns false while
	 * the interval runs, without a session, on a non-200 status, on an empty entity or on any
	 * exception.
	 */
	private boolean shouldDatabaseBeUpdated() {     

		boolean shouldBeUpdated = false;
		
		
		Log.i(LOG_TAG,"check if database should be updated");
		
		SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        // A missing preference reads as 0, an update time at the epoch; the interval test below
        // works as in checkForDeletedSurgeries.
        long update_time = sharedPref.getLong(Constants.UPDATE_DATE,0);
        System.out.println("UPDATE TIME");
     
        // update interval (in Tagen)
        long update_interval = Constants.UPDATE_INTERVAL;
        
        // millisekunden in Tage umrechnen und dann mit Updateintervall vergleichen
        if(System.currentTimeMillis()< (update_interval * 24 * 3600 * 1000 + update_time)) {  
        	Log.i(LOG_TAG,"Update Inerval not over");
        }
        else {
        	if(actualHttpClient != null) {
        		Log.i(LOG_TAG,"Update from API");
        		try {
        			HttpPost httpPost = new HttpPost(Constants.URL_API_UPDATE);

        			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        			Log.d(LOG_TAG,"timestamp: " + tstamp.toString().substring(0, tstamp.toString().indexOf(".")));
        			Log.d(LOG_TAG,"old_timestamp: " + old_tstamp);
        			// Same choice of date as in checkForDeletedSurgeries: the stored timestamp, or
        			// Constants.INIT_DB_DATE when none is stored.
        			if(old_tstamp.equals("")) {
        				nameValuePairs.add(new BasicNameValuePair(Constants.API_UPDATE_FIELD, Constants.INIT_DB_DATE));
        			} else {
        				nameValuePairs.add(new BasicNameValuePair(Constants.API_UPDATE_FIELD, old_tstamp));
        			}
        			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        			HttpResponse response = actualHttpClient.execute(httpPost);

        			int status_code = response.getStatusLine().getStatusCode();

        			if(status_code == 200) {
        				HttpEntity entity = response.getEntity();

        				if (entity != null) {
        					InputStream instream = entity.getContent();
        					BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
        					StringBuilder sb = new StringBuilder();

        					String line = null;
        					while ((line = reader.readLine()) != null) {
        						sb.append(line + "\n");
        					}
        					String result = sb.toString();
        					
        					instream.close();
        					// no result
        					try {
        						// Only whether parsing succeeds matters here; the parsed object is
        						// logged and not otherwise used.
        						JSONObject json = new JSONObject(result);
        						Log.d(LOG_TAG,"json:  " + json.toString());		
        						shouldBeUpdated = false;
        					} catch(JSONException e) {
        						Log.d(LOG_TAG,"json failure -> must be updated");
        						shouldBeUpdated = true;
        					}
        				}
        			}
        		} catch(Exception e) {
        			Log.e(LOG_TAG,"error: " + e.getMessage());			
        		}
        	}
        	
    		// Letztes Update zwischenspeichern
    		SharedPreferences.Editor editor = sharedPref.edit();
    		// Written whenever the interval has passed, whatever the request returned. The next
    		// check therefore waits a full interval again, even after a failed request.
    		editor.putLong(Constants.UPDATE_DATE, System.currentTimeMillis());
    		editor.commit();
        }
             
		return shouldBeUpdated;
	}
	
	private void saveTimestampOfLastUpdateToFile() {
		// Timestamp des letzten Updates in Datei schreiben
		try {	
			FileOutputStream fos = openFileOutput(Constants.LAST_UPDATE_DATABASE_FILENAME, MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			// Stores tstamp without its fractional seconds. Timestamp.toString gives yyyy-mm-dd
			// hh:mm:ss.fffffffff, and cutting at the first dot leaves yyyy-mm-dd hh:mm:ss, which
			// doStuffAfterIntro later reads back as old_tstamp.
			out.writeObject(tstamp.toString().substring(0, tstamp.toString().indexOf(".")));
			out.close();
						
		} catch (IOException e) {
			Log.e(LOG_TAG,"IO Exception save Timestamp: " + e.getMessage());
		}
	}
	
	/**
	 * Reads the serialized list of history IDs into numbersHistory. Every failure is logged and
	 * leaves the list as it was, which is empty at start.
	 */
	private class LoadHistoryTask extends AsyncTask<Void, Void, Void> 		{		
		@Override
		protected Void doInBackground(Void... params) 
		{
			FileInputStream fis_history = null;
			try
			{	
				fis_history = openFileInput(Constants.HISTORY_FILENAME);
				ObjectInputStream in_history = new ObjectInputStream(fis_history);					
				numbersHistory = (ArrayList<Integer>) in_history.readObject();
				Log.d(LOG_TAG,"numbers: " + numbersHistory.toString());
				in_history.close();
				
			} catch(FileNotFoundException e) {
				Log.d(LOG_TAG,"File not found: " + e.getMessage());
			} catch(StreamCorruptedException e) {
				Log.e(LOG_TAG, "Stream corrupted: " + e.getMessage());
			} catch (IOException e) {
				Log.e(LOG_TAG, "IO Exception: " + e.getMessage());
			} catch (ClassNotFoundException e) {
				Log.e(LOG_TAG, "Class not Found: " + e.getMessage());
			} finally {
				// closes the file also when reading it failed
				try {
					if(fis_history != null) fis_history.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "IO Exception: " + e.getMessage());
				}
			}
			
			return null;
		}    
	}
	
	/**
	 * Runs the start-up server check: it logs in and removes deleted surgeries. It then either
	 * starts an update download for one version name or asks whether an update is due. Every
	 * branch posts a runnable that dismisses the loading dialog on the UI thread, and the task
	 * then logs out.
	 */
	private class CheckForDatabaseUpdateTask extends AsyncTask<Void, Void, Void>
	{
		ProgressDialog progressDialog;
		
	    @Override
	    protected void onPreExecute()
	    {		
	    	// Shown before the background work and not cancelable. The content view is set after
	    	// show, and any exception from either call is swallowed so the task still runs.
	    	progressDialog  = new ProgressDialog(StartActivity.this);
	    	progressDialog.setCancelable(false);
	    	try {
	    		progressDialog.show();
	    		progressDialog.setContentView(R.layout.dialog_loading_update_data);
	    	} catch(Exception e) {}
	    }
	    
		@Override
		protected Void doInBackground(Void... params) 
		{			
			// Both server calls below share this session, which is closed at the end of
			// doInBackground.
			actualHttpClient = HttpAPIMethods.login();
			checkForDeletedSurgeries();
			
			// Lese Version aus
			String versionName = null;
			
			try {
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	   
			// wenn Version 1.0.5 und noch nicht aktualisiert -> Markiere, dann benötigt man force-download
			SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);	
			// Matches one specific version name, and only while the Constants.FIRST_1_0_5 flag is
			// unset. The flag is written right after the download is posted, so this branch runs
			// only once for the stored preferences. It skips shouldDatabaseBeUpdated, leaving
			// Constants.UPDATE_DATE untouched.
			if(versionName != null && versionName.equals("1.0.5") && !sharedPref.getBoolean(Constants.FIRST_1_0_5, false)) {
				runOnUiThread(new Runnable() {						
					@Override
					public void run() {
						// Dialog löschen
						if(progressDialog != null) {
							try {
								progressDialog.dismiss();
							} catch(IllegalStateException e) {}
							progressDialog = null;
						}
					 
						progressDialog = null;
						// Starts an update-mode download straight away, with no dialog asking
						// first.
						startDownloadOfFile(true);
					}
				});
				
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean(Constants.FIRST_1_0_5, true);
				editor.commit();
			}
			else {
				// Prüfe ob Update notwendig
				if(shouldDatabaseBeUpdated()) {
					// Offers the user a new database. An IllegalStateException from showing the
					// dialog, as thrown once the activity state is saved, is ignored.
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							// Dialog löschen
							if(progressDialog != null) {
								try {
									progressDialog.dismiss();
								} catch(IllegalStateException e) {}
								progressDialog = null;
							}
						 
							progressDialog = null;
							ChooseNewDatabaseDialog chooseNewDatabaseDialog = new ChooseNewDatabaseDialog(StartActivity.this);
							try {
								chooseNewDatabaseDialog.show(fragmentManager, "choose_new_database");
							} catch(IllegalStateException e) {}
						}
					});
				}
				else {
					// No update due: only the loading dialog is closed.
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							// Dialog löschen
							if(progressDialog != null) {
								try {
									progressDialog.dismiss();
								} catch(IllegalStateException e) {}
								progressDialog = null;
							}
						}
					});
				}
			}
			
			// Runs right after the runnables are posted, not after they run. A download started by
			// them logs in again on its own.
			HttpAPIMethods.logout(actualHttpClient);
			
			return null;
		
		}    
	    
	    @Override
	    protected void onPostExecute(Void result){
	    	// Checks for null because the posted runnables also dismiss and clear the dialog.
	    	if(progressDialog != null) {
		    	progressDialog.dismiss();	
		    	progressDialog = null;
	    	}
	    }  		
	}
	
	/**
	 * Downloads the CSV from the update API, writes it to internal or external storage, imports it
	 * and records the update. It is started by startDownloadOfFile, which also creates
	 * downloadProgressDialog; update selects updateDatabase over createDatabase.
	 */
	public class DownloadFileTask extends AsyncTask<Void, Integer, String> {

		/**
		 * Cleared when no storage was chosen; onPostExecute then shows NotEnoughStorageDialog.
		 */
		private boolean enoughStorage = true;
	
		private boolean update = false;
		
		public DownloadFileTask(final boolean update) {
			this.update = update;
		}

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        
	        	// onPreExecute runs on the thread that calls execute, here the worker thread of
	        	// startDownloadOfFile, so the show call is posted to the UI thread. It runs after
	        	// the runnable that created the dialog, since both were posted from that same
	        	// thread.
	        	runOnUiThread(new Runnable() {						
					@Override
					public void run() {
						downloadProgressDialog.show();
						downloadProgressDialog.setCancelable(false);
					}
        		});	  
	    }

	    @Override
	    protected String doInBackground(Void... voids) {
    		Log.d(LOG_TAG,"###############");
		
			// the CSV file being written, closed below also when the download breaks off
			OutputStream output = null;
			try {
					
					System.out.println("HINTERGRUND PROCZESS");
					// Logs in afresh. The session is closed after the try block on both the
					// success path and the error path.
					actualHttpClient = HttpAPIMethods.login();
					
					HttpPost httpPost = new HttpPost(Constants.URL_API_UPDATE);
					
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					
					System.out.print(forceDownload);
					// A forced download sends Constants.TIMESTAMP_1970; otherwise the task sends
					// the same stored-or-initial date as the update check.
					if(forceDownload) {
						nameValuePairs.add(new BasicNameValuePair(Constants.API_UPDATE_FIELD, Constants.TIMESTAMP_1970));
					} else {
						if(old_tstamp.equals("")) {
							nameValuePairs.add(new BasicNameValuePair(Constants.API_UPDATE_FIELD, Constants.INIT_DB_DATE));
						}
						else {
							nameValuePairs.add(new BasicNameValuePair(Constants.API_UPDATE_FIELD, old_tstamp));
						}
					}
					
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
					// get file
					HttpResponse response = actualHttpClient.execute(httpPost);

					System.out.print("Jetzt wird ausgef\u00fchrt");
					System.out.print(response.getStatusLine().getStatusCode());
					// Any status other than 200 goes to the failure dialog below and cancels the
					// task.
					if(response.getStatusLine().getStatusCode() == 200) {
						InputStream input = response.getEntity().getContent(); 
						// Gibt die Größe der Datei an
						long fileLength = response.getEntity().getContentLength(); 				
						Log.d(LOG_TAG,"length: " + fileLength);
					
						Log.d(LOG_TAG,"ISt er genau hier");
						// each download decides anew, e.g. a retry after storage was freed
						storageAvailable = true;
						// genügend local storage?
						if(fileLength < remainingLocalStorage()) { 
							// Internal storage is preferred when the announced length fits.
							// External storage is used only when mounted, in a
							// Constants.APP_NAME_DIRECTORY folder. For example, a 5 MB file with 3
							// MB free internally and 50 MB externally goes to external storage.
							// When neither fits, storageAvailable is false and no file is opened.
							actual_filepath = getFilesDir().getPath(); 
							output = new FileOutputStream(actual_filepath + "/" + Constants.CSV_FILENAME_API);
							
							// genügend external storage?
						} else if(fileLength < remainingExternalStorage()) { 
							String state = Environment.getExternalStorageState(); 
							if (Environment.MEDIA_MOUNTED.equals(state)) { 
								actual_filepath = Environment.getExternalStorageDirectory().getPath() + "/" + Constants.APP_NAME_DIRECTORY; 	
								// mkdirs creates the folder and any missing parents; an existing
								// folder is left as it is.
								new File(actual_filepath).mkdirs();
								output = new FileOutputStream(actual_filepath + "/" + Constants.CSV_FILENAME_API);
							}
							else {
								storageAvailable = false;
							} 
							
						} else {
							storageAvailable = false;
						}
						
						
						// file
						if(output != null && storageAvailable) {
							// The whole body is collected in memory and printed to the file only
							// after the last line is read; closing the PrintStream also closes
							// output.
							Log.d(LOG_TAG,"download file");
							PrintStream ps = new PrintStream( output );
						
							BufferedReader reader = new BufferedReader(new InputStreamReader(input));
							StringBuilder sb = new StringBuilder();
							String line = null;
							long total = 0;
							while ((line = reader.readLine()) != null) {
								// Progress counts each line's ISO-8859-2 bytes plus 2 for the line
								// end, scaled to 90 so the last 10 are left for the import.
								// Example: with fileLength 1,000,000 and 500,000 bytes counted, 90
								// * 500000 / 1000000 = 45. Because total is a long, 90 * total
								// can't overflow int.
								total += line.getBytes("ISO-8859-2").length + 2; // wegen \n
							    // publishing the progress....
							    publishProgress((int) (90*total / fileLength)); 
							    sb.append(line + "\n");
							}
							
							String result = sb.toString();
							reader.close();
							Log.d(LOG_TAG,"result: " + result);
							ps.print(result);	
							
							ps.flush();
							ps.close(); 
						} else {
							Log.d(LOG_TAG,"no storage");
							enoughStorage=false;
						} 
						
						
						input.close(); 						
					} 
					else {
						// Swaps the progress dialog for a failure dialog on the UI thread and
						// clears the field first.
						runOnUiThread(new Runnable() {						
							@Override
							public void run() {
								// Dialog löschen
								if(downloadProgressDialog != null) {
									downloadProgressDialog.dismiss();
									downloadProgressDialog = null;
								}
								
								// Fehlerdialog anzeigen
								final ProgressDialog progressDialog = new ProgressDialog(StartActivity.this);
								progressDialog.setCancelable(false);
								progressDialog.show();
								progressDialog.setContentView(R.layout.dialog_failure_download);
								
								// wenn force_download, dann nur mit einem Button nochmal nachfragen
								if(forceDownload) {
									// A forced download shows a single retry button, so the user
									// can't leave the dialog without downloading again.
									progressDialog.findViewById(R.id.dialog_failure_download_one_button).setVisibility(View.VISIBLE);
									progressDialog.findViewById(R.id.dialog_failure_download_two_buttons_container).setVisibility(View.GONE);
									
									// Retry cancels this task, closes the failure dialog and calls
									// startDownloadOfFile with the same update mode, which builds
									// a new progress dialog.
									progressDialog.findViewById(R.id.dialog_failure_download_one_button).setOnClickListener(new View.OnClickListener() {		
										@Override
										public void onClick(View arg0) {
											// Cancel Download Task
											cancel(true);
											
											runOnUiThread(new Runnable() {						
												@Override
												public void run() {
													if(progressDialog != null) {
														progressDialog.dismiss();
													}
												}
											});
											
											// starte neuen Download
											startDownloadOfFile(update);
										}
									});
								}		
								// wenn regulaerer Update Vorgang, dann mit zwei Buttons
								else {
									progressDialog.findViewById(R.id.dialog_failure_download_one_button).setVisibility(View.GONE);
									progressDialog.findViewById(R.id.dialog_failure_download_two_buttons_container).setVisibility(View.VISIBLE);
									
									progressDialog.findViewById(R.id.dialog_failure_download_yes_button_container).setOnClickListener(new View.OnClickListener() {		
										@Override
										public void onClick(View arg0) {
											// Cancel Download Task
											cancel(true);
											
											runOnUiThread(new Runnable() {						
												@Override
												public void run() {
													if(progressDialog != null) {
														progressDialog.dismiss();
													}
												}
											});
											
											// starte neuen Download
											startDownloadOfFile(update);
										}
									});
									
									progressDialog.findViewById(R.id.dialog_failure_download_no_button_container).setOnClickListener(new View.OnClickListener() {		
										@Override
										public void onClick(View arg0) {
											// No cancels the task and closes the dialog without a
											// new download, so no import takes place.
											cancel(true);		
											
											runOnUiThread(new Runnable() {						
												@Override
												public void run() {
													if(progressDialog != null) {
														progressDialog.dismiss();
													}
												}
											});											
										}
									});
								}
							}
        				});

						// Cancel Download Task
						cancel(true);		
					}
				  
			} catch(Exception e) {
				Log.e(LOG_TAG,"error: " + e.getMessage());
				// A broken download is not imported, and its partial file can't be imported later
				// in its place: it is closed and deleted. onCancelled closes the progress dialog;
				// the logout below closes the connection that the response was read from.
				if(output != null) {
					try {
						output.close();
					} catch (IOException ioe) {
						Log.e(LOG_TAG,"error: " + ioe.getMessage());
					}
				}
				deleteCSVFile();
				cancel(true);
			}
			
			// Closes the session on both paths; the import below uses only the file already
			// written.
			HttpAPIMethods.logout(actualHttpClient);
			
			Log.d(LOG_TAG,"###############");
	    
			// Task ist nicht gecancelt
			if(!isCancelled()) { 
				// A non-200 response or an error cancels the task, so that download triggers
				// neither an import nor a new timestamp or update_date; nor does a failed import.
				boolean imported;
				// update false rebuilds the table from the CSV, and update true applies it to the
				// existing data. Either call deletes the CSV file afterwards.
				if(!update) {
		
					imported = createDatabase();
				} else {		
					imported = updateDatabase();					
				}
				
				if(imported) {
					// Timestamp des letzten Updates in Datei schreiben
					saveTimestampOfLastUpdateToFile();
					
					SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);	
		    		// Letztes Update zwischenspeichern
		    		SharedPreferences.Editor editor = sharedPref.edit();
		    		editor.putLong(Constants.UPDATE_DATE, System.currentTimeMillis());
		    		editor.commit();
		    		
					// Reported only after the CSV import and the update_date write, so the bar
					// reaches 100 only once the database has been rebuilt or updated.
					publishProgress(100);	
				}
			}
			return null;
	    }

	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	        // After an error answer the failure dialog has already replaced the progress dialog.
	        if(downloadProgressDialog != null) {
	        	downloadProgressDialog.dismiss();
	        }
	    }

	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	       	// Copied into a final local for the runnable, which sets the value on the progress
	       	// dialog on the UI thread.
	       	final int act_progress = progress[0]; 
	         
	        runOnUiThread(new Runnable() {						
				@Override
				public void run() {
	        		downloadProgressDialog.setProgress(act_progress);		 	
				}
	        });	  
	        
	    }

	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);

	        // The null check covers the error answer, after which the field is null; the dismiss
	        // itself is posted to the UI thread.
	        if(downloadProgressDialog != null) {
	        	runOnUiThread(new Runnable() {						
					@Override
					public void run() {
	        			downloadProgressDialog.dismiss();	
	        		}
	        	});	        	
	        }
	        
	        // Shown after the progress dialog is closed when no storage could hold the file.
	        if(!enoughStorage) {
	        	runOnUiThread(new Runnable() {						
					@Override
					public void run() {
						NotEnoughStorageDialog notEnoughStorageDialog = new NotEnoughStorageDialog(StartActivity.this);
						notEnoughStorageDialog.show(fragmentManager, "not_enough_storage");
						notEnoughStorageDialog.setCancelable(false);
					}
				});
	        }
	    }
	}
	
/**
 * Checks the connection in the background and opens the map search only when it is available.
 * Otherwise the NoInternetConnection dialog is shown after the loading dialog closes.
 */
public class LoadingStartMapSearchActivityTask extends AsyncTask<Void, Void, Boolean>
	
	{		
		Dialog progress;
	
		@Override
		protected void onPreExecute()
		{		
			super.onPreExecute();
			if(StartActivity.this != null) {
				progress = ProgressDialog.show(StartActivity.this, getString(R.string.loading_header), getString(R.string.loading_content));
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if (progress!=null) {
				progress.dismiss();
			}	
			
			// false covers both a missing connection and an IOException from the check.
			if (!result) {
				DialogFragment noInternet = new NoInternetConnection();
				noInternet.show(fragmentManager, "noInternet");
			}
			
		}
		
		@Override
		protected Boolean doInBackground(Void... params) 
		{	
			boolean success = false;
			
			try {
				// isInternetAvailable can throw IOException, so it is called here, in the
				// background. startActivity is called from this thread as well.
				if (isInternetAvailable()) {
					Intent intent = new Intent(getApplicationContext(), MapSearchActivity.class);
					
					startActivity(intent);
			
					success = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return success;
		}
	}

	/**
	 * Opens the list search behind a loading dialog. It always returns true and passes
	 * Constants.POSITION_MESSAGE as true to SearchActivity.
	 */
	public class LoadingStartSearchActivityTask extends AsyncTask<Void, Void, Boolean> 	
	{		
		Dialog progress;
	
		@Override
		protected void onPreExecute()
		{		
			super.onPreExecute();
			progress = ProgressDialog.show(StartActivity.this, getString(R.string.loading_header), getString(R.string.loading_content));
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			
			progress.dismiss();	
		}
		
		@Override
		protected Boolean doInBackground(Void... params) 
		{	
			Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
			intent.putExtra(Constants.POSITION_MESSAGE, true);
			
			startActivity(intent);
			
			return true;
		}
	}
	
	/**
	 * Opens HistoryActivity without extras; the same listener class serves both the history button
	 * and its container.
	 */
	private class HistoryButtonOnClickListener implements View.OnClickListener{
		 
		@Override
		public void onClick(View v) {
			Intent intent = new Intent (getApplicationContext(), HistoryActivity.class);
			
			startActivity(intent);
		}
	}
	
	public class mapSearchButtonOnClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			// With a known position the map search starts at once. Otherwise GotoGPSSettings is
			// shown and receives a new task instance for the same search.
			if (pos.isPositionAvailable()) {
				new LoadingStartMapSearchActivityTask().execute();
			}
			else {
					DialogFragment gpsFragment = new GotoGPSSettings(new LoadingStartMapSearchActivityTask());
					gpsFragment.show(fragmentManager, "gotoGPS");
			}
		}
	}
	
	public class searchButtonOnClickListener implements android.view.View.OnClickListener{  
		 @Override
		public void onClick(View v) {
			// Same rule as the map search button: search at once when a position is available, or
			// show GotoGPSSettings with a new search task. The logging only reports pos and its
			// location.
			if(pos.isPositionAvailable()) {
				if(pos!=null)  
				{
					Log.d("Pos","pos not null");
				}
				else 
				{	
					Log.d("Pos","pos IS null");				
				}
				if(pos.getLocation()!=null) 
				{
					Log.d("Loc","Location: " + pos.getLocation().toString());
				}
				new LoadingStartSearchActivityTask().execute();
			} else { 
				DialogFragment gpsFragment = new GotoGPSSettings(new LoadingStartSearchActivityTask());
				
				if(gpsFragment!=null && fragmentManager != null)
				{
					gpsFragment.show(fragmentManager, "gotoGPS");
				}
			}
		 }
	}
	
	/**
	 * Runs on the Timer's own thread, which is why doStuffAfterIntro posts its view and dialog
	 * work to the UI thread.
	 */
	class CheckAnimationTimerTask extends TimerTask {
	    public void run() {
        	doStuffAfterIntro();
	    }
	  }
}
