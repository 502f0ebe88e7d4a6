/*
 * Shows dental surgeries as map markers around a search centre, and lets the user narrow the
 * search by city, postcode and three groups of filters. Text watchers, filter clicks, keyboard
 * actions and camera moves all end in doSearch. Most of them first cancel and restart a one-shot
 * Timer whose task posts doSearch to the UI thread, so a search starts only once input pauses.
 * doSearch compares the current parameters with snapshots taken by setAllSearchesToOld and
 * getCityAndPLZ, and starts a LoadingResultsTask only when something differs. That task geocodes
 * typed input, queries surgeries near actual_location, replaces the markers and recentres the
 * camera. A separate cancellable task fills the city autocomplete list from a local database.
 */
package de.norritro.zahnarzt_app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;

import de.norritro.zahnarzt_app.controllers.SurgerySearchController;
import de.norritro.zahnarzt_app.db.GeoDatabaseHelper;
import de.norritro.zahnarzt_app.exceptions.SearchException;
import de.norritro.zahnarzt_app.helpers.Helper;
import de.norritro.zahnarzt_app.listener.GotoStartOnClickListener;
import de.norritro.zahnarzt_app.listener.MyOnGestureListener;
import de.norritro.zahnarzt_app.model.MyLocation;
import de.norritro.zahnarzt_app.model.Position;
import de.norritro.zahnarzt_app.model.Surgery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bottom bar and isInternetAvailable come from MainMenuActivity. All state below is touched
 * only on the UI thread, except where LoadingResultsTask and LoadAutoCompleteCities write it from
 * their worker threads.
 */
public class MapSearchActivity extends MainMenuActivity {

	/**
	 * Obtained from the map fragment in onCreate. UI-thread callbacks and the runnables posted by
	 * LoadingResultsTask add markers and move the camera through this one instance.
	 */
	public  static GoogleMap mapView;
	private UiSettings uiSettings;
	
	private EditText plzInputMapSearch;

	private RelativeLayout button_no_gps_container;
	private TextView button_no_gps;
	
	//Focuses-Filter
	private RelativeLayout focus_filter_map_container;
	private RelativeLayout focus_filter_map;
	private RelativeLayout containerFocusesButton;
	private TextView inputFocusesTextButton;
	private ImageView inputFocusesImageButton;
	private CheckBox focusesCheckbox1, focusesCheckbox2, focusesCheckbox3, focusesCheckbox4, focusesCheckbox5, focusesCheckbox6, focusesCheckbox7, focusesCheckbox8, focusesCheckbox9;
	
	//Disciplines-Filter
	private RelativeLayout disciplines_filter_map_container;
	private RelativeLayout setDisciplinesButtonContainer;
	private TextView setDisciplinesButtonText;
	private ImageView setDisciplinesButtonPlus;
	private CheckBox disciplinesCheckbox1, disciplinesCheckbox2, disciplinesCheckbox3, disciplinesCheckbox4;
	
	//Offers-Filter
	private RelativeLayout offers_filter_map_container;
	private RelativeLayout offers_filter_map;
	private LinearLayout containerOffersButton;
	private ImageView inputButtonAngstPatient,inputButtonHausbesuche,inputButtonBarrierefrei;
	private RelativeLayout offers1ButtonContainer;
	private ImageView offers1ButtonImage;
	private TextView offers1ButtonText;
	private RelativeLayout offers2ButtonContainer;
	private ImageView offers2ButtonImage;
	private TextView offers2ButtonText;
	private RelativeLayout offers3ButtonContainer;
	private ImageView offers3ButtonImage;
	private TextView offers3ButtonText;
	
	/**
	 * One flag per entry of Constants.OFFERS, DISCIPLINES and FOCUSES, at the same index. onCreate
	 * fills them with false, and the checkbox and offer listeners flip them.
	 */
	public  static Boolean[] offersToSearch, disciplinesToSearch, focusesToSearch;
	/**
	 * Snapshots written by setAllSearchesToOld. The is...ToSearchOld methods compare them element
	 * by element with the live arrays to decide whether filters changed.
	 */
	private static Boolean[] oldOffersToSearch, oldDisciplinesToSearch, oldFocusesToSearch;
	private AutoCompleteTextView cityInputMapSearch;

	private GestureDetector myGesture;

	private static final String LOG_TAG = "KZBV MAP";
	/**
	 * Source of the device position. It is created in onCreate, recreated in onResume when
	 * missing, and released and set to null in onPause.
	 */
	private Position pos;
	/**
	 * Centre of the surgery search. It is set from pos in onCreate, replaced by fallback
	 * coordinates when the position reads 0.0/0.0, and afterwards taken from the camera centre in
	 * setNewParametersForSearch.
	 */
	public static MyLocation actual_location;
	private MyLocation old_actual_location;
	/**
	 * Previous geocoded coordinates, copied from new_lat/new_lng by setAllSearchesToOld. The
	 * camera is recentred only when the new values differ from these.
	 */
	private double old_lat,old_lng;
	/**
	 * Coordinates found for the typed city or postcode, written on the search task's worker
	 * thread. 0.0 in either one is treated as nothing found.
	 */
	private double new_lat,new_lng;

	/**
	 * Pending delay timer. It is null whenever no deferred search is scheduled, and the start
	 * methods check exactly that to avoid scheduling twice.
	 */
	private Timer myTimer;
	/**
	 * Task of the most recent schedule. A firing task compares itself with this to learn whether
	 * newer input has replaced it.
	 */
	WaitAfterInputTimerTask myTask;
	/**
	 * Written by the city/postcode dialog buttons on the UI thread, and read by the search task
	 * once the dialog closes.
	 */
	private int geo_search_mode;

	/**
	 * Search radius. It starts at the zoom-14 value and is later derived from the map zoom in
	 * setNewParametersForSearch.
	 */
	public  static int distanceToSearch = Constants.DIST_ZOOM_LEVEL_14;
	private static int oldDistanceToSearch;

	/**
	 * City text at the last doSearch. Being static, it outlives this activity, and onResume writes
	 * it back into the field when it is not empty.
	 */
	public  static String cityToSearch;
	private String oldCityToSearch;
	public  static String postcodeToSearch;
	private String oldPostcodeToSearch;

	/**
	 * Set by a marker tap. The next camera change is then consumed once by
	 * setNewParametersForSearch instead of starting a search.
	 */
	private boolean autoZoomPan=false;
	/**
	 * Forces the first doSearch to load, even though every snapshot still equals its live value.
	 */
	private boolean firstSearch=true;
	/**
	 * 0 means no zoom has been recorded yet. The camera listener seeds it on its first call.
	 */
	private float oldZoom=0;
	/**
	 * Set true by the first camera move. While true, LoadingResultsTask shows no progress dialog.
	 */
	private boolean zoomOrPan = false;
	/**
	 * Raised by doSearch just before a task starts, and lowered in onPostExecute and onResume.
	 */
	private boolean searchRunning = false;
	/**
	 * True between onPreExecute of a city lookup and its completion or cancellation. The text
	 * watcher uses it to decide whether to cancel the running lookup.
	 */
	private boolean citiesLoading = false;

	private RelativeLayout no_position_warning_container_map;
	private RelativeLayout no_position_warning_map;
	
	private Geocoder geocoder;

	/**
	 * Last camera centre in microdegrees. The camera listener compares each new centre against it
	 * to detect a pan.
	 */
	private GeoPoint oldCenter;
	/**
	 * Markers placed by the last search. They are removed on the UI thread before new ones are
	 * added.
	 */
	private ArrayList<Marker> actualMarker;
	/**
	 * Results behind the current markers. The info-window handler looks up a surgery here and
	 * passes its index to the detail screen.
	 */
	public static List<Surgery> addedSurgeries;
	private AsyncTask<Void, Void, Void> actualLoadingTask;
	private AsyncTask<String, Void, Void> actualCitiesTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		pos = new Position(MapSearchActivity.this);
		setContentView(R.layout.activity_map_search);

		// The header and the gesture zone both feed touches into one GestureDetector. setClickable
		// lets each layout consume the down event, so the later moves of the same gesture still
		// reach it.
		final RelativeLayout gestureZone = (RelativeLayout) findViewById(R.id.header_map_search);
		myGesture = new GestureDetector(this, new MyOnGestureListener(this));
		gestureZone.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return myGesture.onTouchEvent(event);
			}
		});
		gestureZone.setClickable(true);

		//OnClickListener für Zurück-Button
		RelativeLayout header_small_back_btn = (RelativeLayout) findViewById(R.id.header_small_back_btn);
		header_small_back_btn.setOnClickListener(new GotoStartOnClickListener(MapSearchActivity.this));

		final RelativeLayout gestureZone2 = (RelativeLayout) findViewById(R.id.gesture_zone);
		gestureZone2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return myGesture.onTouchEvent(event);
			}
		});
		gestureZone2.setClickable(true);

		super.setBottomBar();

		// The map must be available right here, because the listeners and camera moves below use
		// it at once.
		mapView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
		mapView.setMyLocationEnabled(true);
		mapView.setOnCameraChangeListener(new MapViewChangeListener());
		mapView.setOnInfoWindowClickListener(new MyOnInfoWindowClickListener());
		mapView.setOnMarkerClickListener(new MyOnMarkerClickListener());
		geocoder = new Geocoder(this);
		// Both locations start equal, so location alone does not trigger the first search;
		// firstSearch does that.
		actual_location = new MyLocation(pos.getLatitude(), pos.getLongitude());
		old_actual_location = new MyLocation(pos.getLatitude(), pos.getLongitude());
		
		// A position of exactly 0.0/0.0 counts as unknown. The search then centres on fixed
		// fallback coordinates with the zoom-4 radius and zoom 10. The old radius is synced so
		// that the radius alone does not register as a change.
		if ((actual_location.getLatitude()==0.0) && (actual_location.getLongitude()==0.0)) {
			actual_location = new MyLocation(Constants.START_NO_POS_LAT,Constants.START_NO_POS_LONG); // DE
			distanceToSearch = Constants.DIST_ZOOM_LEVEL_4;
			oldDistanceToSearch = distanceToSearch;
			mapView.moveCamera(CameraUpdateFactory.zoomTo(10.0f));
		}
		else {
			mapView.moveCamera(CameraUpdateFactory.zoomTo(Constants.START_ZOOM_LEVEL));
		}
		// The zoom is set first, then the camera moves to the chosen centre in a second update.
		LatLng actualLatLng = new LatLng(actual_location.getLatitude(), actual_location.getLongitude());
		mapView.moveCamera(CameraUpdateFactory.newLatLng(actualLatLng));
		
		cityInputMapSearch = (AutoCompleteTextView) findViewById(R.id.cityInputMapSearch);		
		plzInputMapSearch = (EditText) findViewById(R.id.plzInputMapSearch);
		
		cityInputMapSearch.setImeActionLabel(Constants.ENTER_BUTTON_TXT_MAP,KeyEvent.KEYCODE_ENTER);
		plzInputMapSearch.setImeActionLabel(Constants.ENTER_BUTTON_TXT_MAP,KeyEvent.KEYCODE_ENTER);

		no_position_warning_container_map = (RelativeLayout) findViewById(R.id.no_position_warning_container_map);
		no_position_warning_map = (RelativeLayout) findViewById(R.id.no_position_warning_map);
		
		button_no_gps_container = (RelativeLayout) findViewById(R.id.button_no_gps_container);
		button_no_gps = (TextView) findViewById(R.id.button_no_gps);
		
		//Focuses-Filter
		focus_filter_map_container = (RelativeLayout) findViewById(R.id.focus_filter_map_container);
		focus_filter_map = (RelativeLayout) findViewById(R.id.focus_filter_map);
		containerFocusesButton = (RelativeLayout) findViewById(R.id.setFocusesButtonContainer);
		inputFocusesTextButton = (TextView) findViewById(R.id.setFocusesButtonText);
		inputFocusesImageButton = (ImageView) findViewById(R.id.setFocusesButtonPlus);
		focusesCheckbox1 = (CheckBox) findViewById(R.id.focusesCheckbox1);
		focusesCheckbox2 = (CheckBox) findViewById(R.id.focusesCheckbox2);
		focusesCheckbox3 = (CheckBox) findViewById(R.id.focusesCheckbox3);
		focusesCheckbox4 = (CheckBox) findViewById(R.id.focusesCheckbox4);
		focusesCheckbox5 = (CheckBox) findViewById(R.id.focusesCheckbox5);
		focusesCheckbox6 = (CheckBox) findViewById(R.id.focusesCheckbox6);
		focusesCheckbox7 = (CheckBox) findViewById(R.id.focusesCheckbox7);
		focusesCheckbox8 = (CheckBox) findViewById(R.id.focusesCheckbox8);
		focusesCheckbox9 = (CheckBox) findViewById(R.id.focusesCheckbox9);

		//Disciplines-Filter
		disciplines_filter_map_container = (RelativeLayout) findViewById(R.id.disciplines_filter_map_container);
		setDisciplinesButtonContainer = (RelativeLayout) findViewById(R.id.setDisciplinesButtonContainer);
		setDisciplinesButtonText = (TextView) findViewById(R.id.setDisciplinesButtonText);
		setDisciplinesButtonPlus = (ImageView) findViewById(R.id.setDisciplinesButtonPlus);
		disciplinesCheckbox1 = (CheckBox) findViewById(R.id.disciplinesCheckbox1);
		disciplinesCheckbox2 = (CheckBox) findViewById(R.id.disciplinesCheckbox2);
		disciplinesCheckbox3 = (CheckBox) findViewById(R.id.disciplinesCheckbox3);
		disciplinesCheckbox4 = (CheckBox) findViewById(R.id.disciplinesCheckbox4);
				
		//Offers-Filter
		offers_filter_map_container = (RelativeLayout) findViewById(R.id.offers_filter_map_container);
		offers_filter_map = (RelativeLayout) findViewById(R.id.search_offers_filter);
		containerOffersButton = (LinearLayout) findViewById(R.id.setOffersButtonContainer);
		inputButtonAngstPatient =  (ImageView) findViewById(R.id.inputButtonAngstpatient);
		inputButtonHausbesuche = (ImageView) findViewById(R.id.inputButtonHausbesuche);
		inputButtonBarrierefrei = (ImageView) findViewById(R.id.inputButtonBarrierefrei);
		offers1ButtonContainer = (RelativeLayout) findViewById(R.id.offers1ButtonContainer);
		offers1ButtonImage = (ImageView) findViewById(R.id.offers1ButtonImage);
		offers1ButtonText = (TextView) findViewById(R.id.offers1ButtonText);
		offers2ButtonContainer = (RelativeLayout) findViewById(R.id.offers2ButtonContainer);
		offers2ButtonImage = (ImageView) findViewById(R.id.offers2ButtonImage);
		offers2ButtonText = (TextView) findViewById(R.id.offers2ButtonText);
		offers3ButtonContainer = (RelativeLayout) findViewById(R.id.offers3ButtonContainer);
		offers3ButtonImage = (ImageView) findViewById(R.id.offers3ButtonImage);
		offers3ButtonText = (TextView) findViewById(R.id.offers3ButtonText);
		
		// Every offer image starts at the inactive alpha, matching offersToSearch, which starts
		// all false below.
		inputButtonAngstPatient.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
		inputButtonHausbesuche.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
		inputButtonBarrierefrei.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
		offers1ButtonImage.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
		offers2ButtonImage.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
		offers3ButtonImage.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
		
		// The arrays are sized from the constant lists so indexes line up. Each is cloned straight
		// away so that old and live copies begin equal.
		offersToSearch = new Boolean[Constants.OFFERS.length];
		for(int i=0; i<offersToSearch.length; i++) {
			offersToSearch[i] = false;
		}
		oldOffersToSearch = offersToSearch.clone();
	
		disciplinesToSearch = new Boolean[Constants.DISCIPLINES.length];
		for(int i=0; i<disciplinesToSearch.length; i++) {
			disciplinesToSearch[i] = false;
		}
		oldDisciplinesToSearch = disciplinesToSearch.clone();
		
		focusesToSearch = new Boolean[Constants.FOCUSES.length];
		for(int i=0; i<focusesToSearch.length; i++) {
			focusesToSearch[i] = false;
		}
		oldFocusesToSearch = focusesToSearch.clone();
		
		oldDistanceToSearch = distanceToSearch;
		
		// The static list may still hold a previous instance's results. It is emptied in place
		// rather than replaced.
		if (addedSurgeries != null) {
			addedSurgeries.clear();
		}
		else addedSurgeries = new ArrayList<>();
		
		//initialize
		setOnClickListener();
		// Must exist before doSearch, because the search task removes the old markers by iterating
		// this list.
		actualMarker = new ArrayList<>();
		
		doSearch();
	}

	/**
	 * Registers every input listener. One editor-action listener serves both text fields, and each
	 * filter group shares one listener between its container, text and image, so the whole button
	 * area reacts the same way.
	 */
	private void setOnClickListener() {
		
		OnEditTextEnter editTextEnter = new OnEditTextEnter();
		cityInputMapSearch.setOnEditorActionListener(editTextEnter);
		plzInputMapSearch.setOnEditorActionListener(editTextEnter);
		
		// Only the city field gets the watcher that also loads autocomplete suggestions.
		cityInputMapSearch.addTextChangedListener(new OnCityInputTextWatcher());
		plzInputMapSearch.addTextChangedListener(new OnEditTextInput());
		
		//Listener für anklicken der automatischen Vervollständigungen
		cityInputMapSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
				stopTimerImmediately();
				doSearch();
		    }
		});
		
		//Click-Listener für Standortdaten werden benötigt Button
		button_no_gps_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				no_position_warning_container_map.setVisibility(View.INVISIBLE);
			}
		});
		
		button_no_gps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				no_position_warning_container_map.setVisibility(View.INVISIBLE);
			}
		});

		//On-Click-Listener für Focusfilter
		FocusesButtonOnClickListener focusesButtonOnClickListener = new FocusesButtonOnClickListener();
		inputFocusesTextButton.setOnClickListener(focusesButtonOnClickListener);
		inputFocusesImageButton.setOnClickListener(focusesButtonOnClickListener);
		containerFocusesButton.setOnClickListener(focusesButtonOnClickListener);
		//CheckBoxen
		FocusesCheckBoxOnClickListener focusesCheckBoxOnClickListener = new FocusesCheckBoxOnClickListener();
		focusesCheckbox1.setOnClickListener(focusesCheckBoxOnClickListener);
		focusesCheckbox2.setOnClickListener(focusesCheckBoxOnClickListener);
		focusesCheckbox3.setOnClickListener(focusesCheckBoxOnClickListener);
		focusesCheckbox4.setOnClickListener(focusesCheckBoxOnClickListener);
		focusesCheckbox5.setOnClickListener(focusesCheckBoxOnClickListener);
		focusesCheckbox6.setOnClickListener(focusesCheckBoxOnClickListener);
		focusesCheckbox7.setOnClickListener(focusesCheckBoxOnClickListener);
		focusesCheckbox8.setOnClickListener(focusesCheckBoxOnClickListener);
		focusesCheckbox9.setOnClickListener(focusesCheckBoxOnClickListener);
		
		//On-Click-Listener für Disciplinesfilter
		DisciplinesButtonOnClickListener disciplinesButtonOnClickListener = new DisciplinesButtonOnClickListener();
		setDisciplinesButtonContainer.setOnClickListener(disciplinesButtonOnClickListener);
		setDisciplinesButtonText.setOnClickListener(disciplinesButtonOnClickListener);
		setDisciplinesButtonPlus.setOnClickListener(disciplinesButtonOnClickListener);
		//CheckBoxen
		DisciplinesCheckBoxOnClickListener disciplinesCheckBoxOnClickListener = new DisciplinesCheckBoxOnClickListener();
		disciplinesCheckbox1.setOnClickListener(disciplinesCheckBoxOnClickListener);
		disciplinesCheckbox2.setOnClickListener(disciplinesCheckBoxOnClickListener);
		disciplinesCheckbox3.setOnClickListener(disciplinesCheckBoxOnClickListener);
		disciplinesCheckbox4.setOnClickListener(disciplinesCheckBoxOnClickListener);
		
		//On-Click-Listener für Leistungsfilter
		OffersButtonOnClickListener offersButtonOnClickListener = new OffersButtonOnClickListener();
		containerOffersButton.setOnClickListener(offersButtonOnClickListener);
		inputButtonAngstPatient.setOnClickListener(offersButtonOnClickListener);
		inputButtonHausbesuche.setOnClickListener(offersButtonOnClickListener);
		inputButtonBarrierefrei.setOnClickListener(offersButtonOnClickListener);
		OffersInnerButtonOnClickListener offersInnerButtonOnClickListener = new OffersInnerButtonOnClickListener();
		offers1ButtonContainer.setOnClickListener(offersInnerButtonOnClickListener);
		offers1ButtonImage.setOnClickListener(offersInnerButtonOnClickListener);
		offers1ButtonText.setOnClickListener(offersInnerButtonOnClickListener);
		offers2ButtonContainer.setOnClickListener(offersInnerButtonOnClickListener);
		offers2ButtonImage.setOnClickListener(offersInnerButtonOnClickListener);
		offers2ButtonText.setOnClickListener(offersInnerButtonOnClickListener);
		offers3ButtonContainer.setOnClickListener(offersInnerButtonOnClickListener);
		offers3ButtonImage.setOnClickListener(offersInnerButtonOnClickListener);
		offers3ButtonText.setOnClickListener(offersInnerButtonOnClickListener);
	}
	
	
	/**
	 * Turns a camera move into new search parameters, unless a marker tap caused the move.
	 * Example: a centre with latitudeE6 48123456 becomes latitude 48.123456, and zoom 14 gives
	 * DIST_ZOOM_LEVEL_14 times the loading factor, raised to MIN_DISTANCE_TO_SEARCH_MAP if it
	 * falls below that.
	 */
	private void setNewParametersForSearch(GeoPoint newCenter, int newZoom) {
		// set new auto search mode & new coords to search
		if (autoZoomPan==false) {
			// The snapshot must be taken before actual_location and the radius are overwritten;
			// otherwise doSearch would compare the new values with themselves and see no change.
			setAllSearchesToOld();
			actual_location = new MyLocation((newCenter.getLatitudeE6()/1E6), newCenter.getLongitudeE6()/1E6);
			// calculate distance to search
			switch (newZoom) {
			  case 0: distanceToSearch = Constants.DIST_ZOOM_LEVEL_0; break;
			  case 1: distanceToSearch = Constants.DIST_ZOOM_LEVEL_1; break;
			  case 2: distanceToSearch = Constants.DIST_ZOOM_LEVEL_2; break;
			  case 3: distanceToSearch = Constants.DIST_ZOOM_LEVEL_3; break;
			  case 4: distanceToSearch = Constants.DIST_ZOOM_LEVEL_4; break;
			  case 5: distanceToSearch = Constants.DIST_ZOOM_LEVEL_5; break;
			  case 6: distanceToSearch = Constants.DIST_ZOOM_LEVEL_6; break;
			  case 7: distanceToSearch = Constants.DIST_ZOOM_LEVEL_7; break;
			  case 8: distanceToSearch = Constants.DIST_ZOOM_LEVEL_8; break;
			  case 9: distanceToSearch = Constants.DIST_ZOOM_LEVEL_9; break;
			  case 10: distanceToSearch = Constants.DIST_ZOOM_LEVEL_10; break;
			  case 11: distanceToSearch = Constants.DIST_ZOOM_LEVEL_11; break;
			  case 12: distanceToSearch = Constants.DIST_ZOOM_LEVEL_12; break;
			  case 13: distanceToSearch = Constants.DIST_ZOOM_LEVEL_13; break;
			  case 14: distanceToSearch = Constants.DIST_ZOOM_LEVEL_14; break;
			  case 15: distanceToSearch = Constants.DIST_ZOOM_LEVEL_15; break;
			  case 16: distanceToSearch = Constants.DIST_ZOOM_LEVEL_16; break;
			  case 17: distanceToSearch = Constants.DIST_ZOOM_LEVEL_17; break;
			  case 18: distanceToSearch = Constants.DIST_ZOOM_LEVEL_18; break;
			  case 19: distanceToSearch = Constants.DIST_ZOOM_LEVEL_19; break;
			  case 20: distanceToSearch = Constants.DIST_ZOOM_LEVEL_20; break;
			  // A zoom outside 0..20 gives a base of 1, which the factor and minimum below then
			  // adjust.
			  default: distanceToSearch = 1; break;
			}
			// The compound assignment keeps the int type, so a fractional product is truncated.
			distanceToSearch *= Constants.FACTOR_MORE_LOADING_MAP_ITEMS;
			if (distanceToSearch < Constants.MIN_DISTANCE_TO_SEARCH_MAP) {
				distanceToSearch = Constants.MIN_DISTANCE_TO_SEARCH_MAP;
			}
			
			doSearch();
		}
		else {
			// Resetting here means exactly one camera change is ignored per marker tap.
			autoZoomPan=false;
		}
		Log.d(LOG_TAG, "actual_location: lat: " + actual_location.getLatitude() + " long: " + actual_location.getLongitude() + " distance: " + distanceToSearch);
	}
	
	/**
	 * Moving focus to the search container takes it off both text fields. The keyboard is then
	 * hidden using that container's window token.
	 */
	public void hideKeyboardAndSetFocus() {
		findViewById(R.id.inputMapSearchContainer).requestFocus();
		//hide keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.inputMapSearchContainer).getWindowToken(), 0);
	}

	/**
	 * Cancels any pending search, closes the other panels and snapshots the parameters before
	 * showing this one. Only later checkbox changes therefore count as a difference. If the user
	 * leaves the panel open, the 8000 ms timer runs the search anyway.
	 */
	private void showFocusesFilter() {
		stopTimerImmediately();
		hideKeyboardAndSetFocus();
		testOffersFilterVisibility();
		testDisciplinesFilterVisibility();
		setAllSearchesToOld();
		focus_filter_map_container.setVisibility(View.VISIBLE);
		inputFocusesImageButton.setImageResource(R.drawable.minus_klein);
		startTimerAfterOpenFilterLong(); // start the timer for the search with this filter
	}
	
	private void hideFocusesFilter() {
		focus_filter_map_container.setVisibility(View.INVISIBLE);
		inputFocusesImageButton.setImageResource(R.drawable.plus_klein);
	}
	
	private void testFocusFilterVisibility() {
		if (focus_filter_map_container.getVisibility() == View.VISIBLE) {
			hideFocusesFilter();
		}
	}
	
	/**
	 * Same steps as showFocusesFilter, but with the normal open-filter delay.
	 */
	private void showDisciplinesFilter() {
		stopTimerImmediately();
		hideKeyboardAndSetFocus();
		testFocusFilterVisibility();
		testOffersFilterVisibility();
		setAllSearchesToOld();
		disciplines_filter_map_container.setVisibility(View.VISIBLE);
		setDisciplinesButtonPlus.setImageResource(R.drawable.minus_klein);
		startTimerAfterOpenFilter(); // start the timer for the search with this filter
	}
	
	private void hideDisciplinesFilter() {
		disciplines_filter_map_container.setVisibility(View.INVISIBLE);
		setDisciplinesButtonPlus.setImageResource(R.drawable.plus_klein);
	}
	
	private void testDisciplinesFilterVisibility() {
		if (disciplines_filter_map_container.getVisibility() == View.VISIBLE) {
			hideDisciplinesFilter();
		}
	}
	
	/**
	 * Same steps as showFocusesFilter. The offers panel has no plus/minus image to switch.
	 */
	private void showOffersFilter() {
		stopTimerImmediately();
		hideKeyboardAndSetFocus();
		testFocusFilterVisibility();
		testDisciplinesFilterVisibility();
		setAllSearchesToOld();
		offers_filter_map_container.setVisibility(View.VISIBLE);
		startTimerAfterOpenFilter();  // start the timer for the search with this filter
	}
	
	private void hideOffersFilter() {
		offers_filter_map_container.setVisibility(View.INVISIBLE);
	}
	
	private void testOffersFilterVisibility() {
		if (offers_filter_map_container.getVisibility() == View.VISIBLE) {
			hideOffersFilter();
		}
	}
	
	/**
	 * A cancelled Timer cannot schedule again, so the field is set to null and the next start
	 * method builds a fresh Timer.
	 */
	private void stopTimerImmediately() {
		if (myTimer != null) {
			myTimer.cancel();
			myTimer=null;
		}
	}
	
	/**
	 * Does nothing while a search is already pending, so repeated calls do not extend the delay.
	 * Callers that want a restart call stopTimerImmediately first; the text watchers do this on
	 * every keystroke.
	 */
	private void startTimerAfterInput() {
		if (myTimer==null) {
			myTimer = new Timer();
			myTask = new WaitAfterInputTimerTask();
			myTimer.schedule(myTask, Constants.TIME_TO_WAIT_AFTER_INPUT);
		}
	}
	
	/**
	 * Timer delays are in milliseconds, so this waits 5 seconds. Focus checkbox clicks use it to
	 * leave time for several selections.
	 */
	private void startTimerAfterInputLong() {
		if (myTimer==null) {
			myTimer = new Timer();
			myTask = new WaitAfterInputTimerTask();
			myTimer.schedule(myTask, 5000);
		}
	}
	
	private void startTimerAfterOpenFilter() {
		if (myTimer==null) {
			myTimer = new Timer();
			myTask = new WaitAfterInputTimerTask();
			myTimer.schedule(myTask, Constants.TIME_TO_WAIT_AFTER_OPEN_FILTER);
		}
	}
	
	/**
	 * Waits 8 seconds. It is started only when the focus panel opens.
	 */
	private void startTimerAfterOpenFilterLong()
	{
		if (myTimer==null)
		{
			myTimer = new Timer();
			myTask = new WaitAfterInputTimerTask();
			myTimer.schedule(myTask, 8000);
		}
	}

	/**
	 * Puts the remembered search texts back into the fields and recreates the position source
	 * released in onPause. It also clears the flags, so the next camera move searches and doSearch
	 * is not held back.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!cityToSearch.equals("")) cityInputMapSearch.setText(cityToSearch);
		if (!postcodeToSearch.equals("")) plzInputMapSearch.setText(postcodeToSearch);
		if (pos==null) pos = new Position(MapSearchActivity.this);
		autoZoomPan=false;
		searchRunning=false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		pos.stopUsingGPS();
		pos = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A search still pending after typing or opening a filter must not run on a closed screen.
		stopTimerImmediately();
	}

	
	/**
	 * On each edit, onTextChanged cancels the pending search and afterTextChanged starts a fresh
	 * delay, so the search fires one delay after the last keystroke. Input of two or more
	 * characters also reloads the suggestions.
	 */
	private class OnCityInputTextWatcher implements TextWatcher{
		@Override
		public void afterTextChanged(Editable s) {
			startTimerAfterInput();

			String actual_string = s.toString();
			// A single character is only logged; suggestions start at two characters.
			if (actual_string.length()==1) {
				char actual_key = actual_string.toLowerCase().charAt(0);
				Log.d(LOG_TAG,"actual_key: "+actual_key);
			}
			if (actual_string.length()>=2) {
				// load the autocomplete city list for the new input, cancelling a running load
				if (actualCitiesTask!=null && citiesLoading){
					// A lookup still running for older text is cancelled, so its results cannot
					// replace those for the newer text.
					actualCitiesTask.cancel(true);
					citiesLoading = false;
				}
				// The running task is kept so the next keystroke can cancel it.
				actualCitiesTask = new LoadAutoCompleteCities().execute(actual_string);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			stopTimerImmediately();
		}

	}

	/**
	 * Same delay handling as the city watcher, without autocomplete.
	 */
	private class OnEditTextInput implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
			startTimerAfterInput();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			stopTimerImmediately();
		}

	}
	/**
	 * Looks up city names that fit the typed text in GeoDatabaseHelper on a worker thread and
	 * installs them as the field's suggestion adapter. A task cancelled through AsyncTask.cancel
	 * never reaches onPostExecute, so the cancelled branches reset the shared flags themselves.
	 */
	private class LoadAutoCompleteCities extends AsyncTask<String, Void, Void>{
		private List<String> actualCities;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			citiesLoading = true;
		}

		@Override
		protected Void doInBackground(String... params) {
			// execute in the city watcher always passes exactly one string, the current field
			// text.
			if (params.length==1) {
				// Cancellation is checked before and after opening the database, so a superseded
				// lookup skips the query. The flags are left alone once a newer task holds them.
				if (isCancelled()){
					if (actualCitiesTask == this) {
						citiesLoading = false;
						actualCitiesTask = null;
					}
				}
				else {
					GeoDatabaseHelper geoDb = new GeoDatabaseHelper(MapSearchActivity.this);
					geoDb.getReadableDatabase();
					if (isCancelled()){
						if (actualCitiesTask == this) {
							citiesLoading = false;
							actualCitiesTask = null;
						}
						// The database is closed on both paths once it has been opened.
						geoDb.close();
					}
					else {
						actualCities = geoDb.getCitiesForString(params[0]);
						geoDb.close();
					}
				}
			}
			else {
				Log.e(LOG_TAG,"More than one String supplied to LoadAutoCompleteCities");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Replaces the adapter, and with it the previous suggestions, on the UI thread.
			cityInputMapSearch.setAdapter(new ArrayAdapter<String>(MapSearchActivity.this, R.layout.autocomplete_item, actualCities));
			citiesLoading = false;
			// Cleared so the next keystroke does not try to cancel a task that has finished.
			actualCitiesTask = null;
		}
	}
	
	
	/**
	 * Records the current location, radius, filters and geocoded coordinates as the baseline for
	 * doSearch. clone gives separate arrays, so later flips in the live arrays leave the snapshot
	 * unchanged. City and postcode are snapshotted by getCityAndPLZ instead.
	 */
	private void setAllSearchesToOld() {
		old_actual_location = new MyLocation(actual_location.getLatitude(), actual_location.getLongitude());
		oldDistanceToSearch = distanceToSearch;
		oldDisciplinesToSearch = disciplinesToSearch.clone();
		oldFocusesToSearch = focusesToSearch.clone();
		oldOffersToSearch = offersToSearch.clone();
		old_lat = new_lat;
		old_lng = new_lng;
	}
	
	/**
	 * Shifts the previous field values into the old fields (null becomes "") and reads the fields
	 * again. Because doSearch calls it every time, old means the values at the previous doSearch.
	 * Example: old "" and field "Essen" differ, so a search with geocoding follows.
	 */
	private void getCityAndPLZ() {
		if (cityToSearch!=null) {
			oldCityToSearch = cityToSearch;
		}
		else {
			oldCityToSearch = "";
		}
		if (postcodeToSearch!=null) {
			oldPostcodeToSearch = postcodeToSearch;
		}
		else {
			oldPostcodeToSearch = "";
		}
		cityToSearch = cityInputMapSearch.getText().toString();
		postcodeToSearch = plzInputMapSearch.getText().toString();
		Log.d(LOG_TAG,"Inputs: old: "+oldPostcodeToSearch+" "+oldCityToSearch+" new: "+postcodeToSearch+" "+cityToSearch);
	}
	
	/**
	 * Closes all panels and the keyboard, then starts a LoadingResultsTask when the radius, any
	 * filter, the city, the postcode or the centre differs from its snapshot, or when this is the
	 * first search. The task's handle is kept in actualLoadingTask.
	 */
	public void doSearch() {
		hideDisciplinesFilter();
		hideFocusesFilter();
		hideOffersFilter();
		hideKeyboardAndSetFocus();
		
		//normal search query from one of the input fields
		getCityAndPLZ();
		if ((distanceToSearch!=oldDistanceToSearch) || !isOffersToSearchOld() || !isFocusesToSearchOld() || !isDisciplinesToSearchOld() ||
				firstSearch || !cityToSearch.equals(oldCityToSearch) || !postcodeToSearch.equals(oldPostcodeToSearch) ||
				(actual_location.getLatitude()!=old_actual_location.getLatitude()) || ((actual_location.getLongitude()!=old_actual_location.getLongitude()) && !searchRunning)) {
			// Raised before execute, so the flag is already set while the task runs.
			searchRunning = true;
			actualLoadingTask = new LoadingResultsTask().execute();
			firstSearch=false;
		}
	}
	
	
	/**
	 * Compares references with !=. This works because every element is set by autoboxing, which
	 * yields the shared Boolean.TRUE/FALSE instances, and clone copies those references. Storing
	 * new Boolean objects would break the comparison.
	 */
	private boolean isFocusesToSearchOld() {
		for (int i = 0; i < focusesToSearch.length; i++) {
			if (focusesToSearch[i] != oldFocusesToSearch[i]) {
				return false;
			}
		}
		return true;
	}
	
	private boolean isDisciplinesToSearchOld() {
		for (int i = 0; i < disciplinesToSearch.length; i++) {
			if (disciplinesToSearch[i] != oldDisciplinesToSearch[i]) {
				return false;
			}
		}
		return true;
	}
	
	private boolean isOffersToSearchOld() {
		for (int i = 0; i < offersToSearch.length; i++) {
			if (offersToSearch[i] != oldOffersToSearch[i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Runs one search. On the worker thread it geocodes changed text input, queries surgeries
	 * around actual_location and posts marker changes to the UI thread. onPostExecute then
	 * dismisses the dialog and recentres the camera on any newly geocoded point.
	 */
	private class LoadingResultsTask extends AsyncTask<Void, Void, Void> {
		Dialog progress;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Searches caused by zoom or pan show no progress dialog.
			if (MapSearchActivity.this != null && !zoomOrPan) {
				MapSearchActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						progress = ProgressDialog.show(MapSearchActivity.this, getString(R.string.loading_header),
								getString(R.string.loading_content));
					}
				});
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Geocoding runs only when a field is filled and its text changed since the previous
			// doSearch.
			if (!cityToSearch.equals("") || !postcodeToSearch.equals("")) {
				
				if (!cityToSearch.equals(oldCityToSearch) || !postcodeToSearch.equals(oldPostcodeToSearch)) {
	
					Log.d(LOG_TAG,"input is: "+postcodeToSearch+" "+cityToSearch);
	
					// AdressFinder
					// Getting latitude and longitude
					double lat=0.0,lon=0.0;
					try {
						// The city is passed through Helper.solveProblematicCoordinates first. The
						// returned string is what is geocoded and also what stays in cityToSearch.
						cityToSearch = Helper.solveProblematicCoordinates(cityToSearch);
						if (isInternetAvailable()){
							try {
								//both postcode and city are filled out in search
								if (!cityToSearch.equals("") && !postcodeToSearch.equals("")) {
									List<Address> foundGeocode = new Geocoder(MapSearchActivity.this).getFromLocationName(cityToSearch+", Germany", 1);
									new_lat = foundGeocode.get(0).getLatitude();
									new_lng = foundGeocode.get(0).getLongitude();
									Log.d(LOG_TAG,"1: lat: "+new_lat + " lon: " + new_lng);
									foundGeocode = new Geocoder(MapSearchActivity.this).getFromLocationName(postcodeToSearch+", Germany", 1);
									lat = foundGeocode.get(0).getLatitude();
									lon = foundGeocode.get(0).getLongitude();
									Log.d(LOG_TAG,"2: lat: "+lat + " lon: " + lon);
									if (lat!=0.0 && lon !=0.0) {
										if (!isCancelled()){
											AlertDialog.Builder dialog = new AlertDialog.Builder(MapSearchActivity.this);
											dialog.setPositiveButton(getString(R.string.dialog_geo_city), new DialogInterface.OnClickListener() {
			
												@Override
												public void onClick(DialogInterface dialog, int which) {
													//an Ort orientieren
													geo_search_mode = Constants.GEO_SEARCH_MODE_CITY;
													// Clearing the flag releases the worker thread
													// waiting below.
													StartActivity.isDialogOpen = false;
												}
											});

											dialog.setNegativeButton(getString(R.string.dialog_geo_postcode), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													//an Postleitzahl orientieren
													geo_search_mode = Constants.GEO_SEARCH_MODE_POSTCODE;
													StartActivity.isDialogOpen = false;
												}
											});

											dialog.setMessage(R.string.dialog_geo_wrong_result);
											// This thread waits for a button below, so the back
											// key must not cancel the dialog.
											dialog.setCancelable(false);
											if (!isCancelled()) {
												MapSearchActivity.this.runOnUiThread(new Runnable(){
													@Override
													public void run() {
														dialog.show();
													}
												});
												
												// The flag is raised on this thread, and the loop
												// spins until a button handler on the UI thread
												// clears it.
												StartActivity.isDialogOpen = true;
												while(StartActivity.isDialogOpen){}
												// The city result is already in new_lat/new_lng, so
												// only the postcode is dropped. Blanking
												// oldPostcodeToSearch too means the emptied field
												// will not count as new input at the next doSearch.
												if (geo_search_mode == Constants.GEO_SEARCH_MODE_CITY) {
													//an Ort orientieren
													postcodeToSearch = "";
													oldPostcodeToSearch = "";
													MapSearchActivity.this.runOnUiThread(new Runnable(){
														@Override
														public void run() {
															plzInputMapSearch.setText("");
														}
													});
												}
												else if (geo_search_mode == Constants.GEO_SEARCH_MODE_POSTCODE) {
													//an Postleitzahl orientieren
													new_lat = lat;
													new_lng = lon;
													cityToSearch = "";
													oldCityToSearch = "";
													MapSearchActivity.this.runOnUiThread(new Runnable(){
														@Override
														public void run() {
															cityInputMapSearch.setText("");
														}
													});
												}
											}
										}
									}
								}
								else if (!cityToSearch.equals("")){
									if (!isCancelled()){
										List<Address> foundGeocode = new Geocoder(MapSearchActivity.this).getFromLocationName(postcodeToSearch+" "+cityToSearch+", Germany", 1);
										new_lat = foundGeocode.get(0).getLatitude();
										new_lng = foundGeocode.get(0).getLongitude();
									}
								}
								else if (!postcodeToSearch.equals("")){
									if (!isCancelled()){
										List<Address> foundGeocode = new Geocoder(MapSearchActivity.this).getFromLocationName(postcodeToSearch+" "+cityToSearch+", Germany", 1);
										new_lat = foundGeocode.get(0).getLatitude();
										new_lng = foundGeocode.get(0).getLongitude();
									}
								}
							}
							catch (IOException | IndexOutOfBoundsException e) {
								getLatLongWorkaround();
							}
						}
						else { /*send toast for no internet*/
							MapSearchActivity.this.runOnUiThread(new Runnable() {	
								@Override
								public void run() {
									Toast.makeText(MapSearchActivity.this, getString(R.string.toast_no_internet), Toast.LENGTH_SHORT).show();
								}
							});
						}
					} catch (IOException e) { //IOException is thrown
						MapSearchActivity.this.runOnUiThread(new Runnable() {	
							@Override
							public void run() {
								Toast.makeText(MapSearchActivity.this, getString(R.string.toast_no_internet), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
			
			// Starts empty, so a failed search leaves nothing to draw.
			List<Surgery> searchResult = new ArrayList<Surgery>();
			if (!isCancelled()){
				// search all Surgeries near you
				SurgerySearchController surgerySearchController = new SurgerySearchController(MapSearchActivity.this);
				try {
					// The search is centred on actual_location, not on new_lat/new_lng. Geocoded
					// points reach the search only through onPostExecute, which moves the camera,
					// and the camera listener then sets actual_location and starts another search.
					searchResult = surgerySearchController.searchSurgeries(actual_location);
				} catch (SearchException e) {
					// The error is only logged, and the result stays empty.
					Log.e(LOG_TAG, e.getMessage());
				}
				// Posted before any marker additions, and the UI thread runs posted runnables in
				// order, so old markers go before the new ones arrive.
				MapSearchActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// remove markers from map
						for (Marker marker : actualMarker) {
							marker.remove();
						}
						System.gc();
					}
				});
			}
			
			// With an empty result the old markers are still removed, but addedSurgeries keeps the
			// previous list.
			if (!searchResult.isEmpty() && !isCancelled()) {
				// create marker for each surgery
				final BitmapDescriptor pinDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_marker));

				for (int i=0; i<searchResult.size(); i++) {
					final Surgery act_surgery = searchResult.get(i);
					final double act_lat = act_surgery.getLocation().getLatitude();
					final double act_lng = act_surgery.getLocation().getLongitude();

					// Info snippet in the form "street number, postcode city".
					final String act_address = act_surgery.getStreet() + " " + act_surgery.getStreetNumber()+", "+act_surgery.getPostcode()+" "+act_surgery.getCity();
					final LatLng point = new LatLng(act_lat, act_lng);
					
					// title is the doctor name
					final String set_titel_name = (act_surgery.getChiefTitle() + " " + act_surgery.getChiefFirstName() + " "+ act_surgery.getChiefLastName()).trim();
					if (!isCancelled()){
						MapSearchActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// actualMarker is changed only on the UI thread, which is also
								// where it is iterated for removal.
								actualMarker.add(mapView.addMarker(new MarkerOptions().position(point).title(set_titel_name).snippet(act_address).icon(pinDescriptor)));
							}
						});
					}
				}
				// Replaced before the posted marker additions have necessarily run, so the list
				// can briefly be ahead of the map.
				addedSurgeries = searchResult;
			}
			return null;
		}

		/**
		 * Used when the geocoder fails. It asks Helper.getLocationInfo for "postcode+city" and
		 * reads results[0].geometry.location. When the point is non-zero and differs from the last
		 * one, it animates the camera there. A JSONException, including a missing field, ends in
		 * the no-internet toast.
		 */
		private void getLatLongWorkaround() {
			//Workaround: when the normal geocoder does not work properly, get the position for the postcode and city from the location info
			try {
				Log.i(LOG_TAG, "Workaround for geo-coordinates");
				JSONObject jsonObject = Helper.getLocationInfo(postcodeToSearch+"+"+cityToSearch);

				new_lng = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
						.getJSONObject("geometry").getJSONObject("location")
						.getDouble("lng");

				new_lat = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
						.getJSONObject("geometry").getJSONObject("location")
						.getDouble("lat");
				Log.i(LOG_TAG,"lat: "+new_lat + " lon: " + new_lng);
				if (new_lat!=0.0 && new_lng!=0.0) {
					if ((new_lat!=old_lat) || (new_lng!=old_lng)) {
						MapSearchActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.i(LOG_TAG,"zooming to position: lat:"+new_lat+" long: "+new_lng);
								LatLng actualLatLng = new LatLng(new_lat, new_lng);
								mapView.animateCamera(CameraUpdateFactory.newLatLng(actualLatLng), new MyCameraInterface());
							}
						});
						
					}
				}
			}
			catch (JSONException je) {
				je.printStackTrace();
				//send toast for no internet
				MapSearchActivity.this.runOnUiThread(new Runnable() {	
					@Override
					public void run() {
						Toast.makeText(MapSearchActivity.this, getString(R.string.toast_no_internet), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * Runs on the UI thread after doInBackground returns, and is skipped for cancelled tasks.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (progress!=null) {
				MapSearchActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						progress.dismiss();
					}
				});
			}
			
			// Example: new 50.7/7.1 against old 0/0 passes both checks and moves the camera. The
			// resulting camera change then sets actual_location and old_lat/old_lng, so the same
			// point is not jumped to again.
			if ((new_lat!=0.0) && (new_lng!=0.0)) { // latitude and longitude is found
				if ((new_lat!=old_lat) || (new_lng!=old_lng)) { // is changed ?
					Log.i(LOG_TAG,"PostExecute: zooming to position: lat:"+new_lat+" long: "+new_lng);
					LatLng actualLatLng = new LatLng(new_lat, new_lng);
					mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(actualLatLng, Constants.START_ZOOM_LEVEL)); 
				}
			}
			
			// Cleared last, after the camera move whose camera change may already have called
			// doSearch.
			searchRunning = false;
			actualLoadingTask = null;
		}
		
		/**
		 * Completes the animated move from getLatLongWorkaround by jumping to the same point at
		 * the start zoom. A cancelled animation is only logged.
		 */
		private class MyCameraInterface implements GoogleMap.CancelableCallback
		{
			public MyCameraInterface(){}
						
			@Override
			public void onCancel() {
				Log.e(LOG_TAG,"onCancel");
			}

			@Override
			public void onFinish() {
				Log.e(LOG_TAG,"onFinish");
				LatLng actualLatLng = new LatLng(new_lat, new_lng);
				mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(actualLatLng, Constants.START_ZOOM_LEVEL)); 
			}
		}
	}
	
	/**
	 * Clamps the zoom, converts the camera target to microdegrees and starts new search parameters
	 * when centre or zoom changed. The first call only seeds oldCenter and oldZoom, so it never
	 * searches.
	 */
	private class MapViewChangeListener implements GoogleMap.OnCameraChangeListener {

		@Override
		public void onCameraChange(CameraPosition camPos) {
			float newZoom = camPos.zoom;

			// Any zoom value below MAX_ZOOM_LEVEL is animated back up to it. That animation fires
			// this listener again with the clamped value.
			if (newZoom<Constants.MAX_ZOOM_LEVEL) {
				newZoom=Constants.MAX_ZOOM_LEVEL;
				mapView.animateCamera(CameraUpdateFactory.zoomTo(newZoom));
			}
			
			// Microdegree truncation: latitude 48.1234567 becomes 48123456, so pans smaller than a
			// millionth of a degree count as no move.
			GeoPoint newCenter = new GeoPoint((int)(camPos.target.latitude*1E6), (int)(camPos.target.longitude*1E6));

			if (oldCenter==null) {
				oldCenter = newCenter;
			}
			
			if (oldZoom==0.0f) {
				oldZoom = newZoom;
			}
			
			if (!newCenter.equals(oldCenter) || (newZoom!=oldZoom)) {
				// determined, that zoom OR pan event was triggered -> start new search in the map area
				Log.d(LOG_TAG,"map zoom OR pan detected");
				zoomOrPan = true;
				// The cast truncates the zoom, so 14.7 selects the zoom-14 radius.
				setNewParametersForSearch(newCenter, (int)newZoom);
			}
			oldCenter=newCenter;
			oldZoom=newZoom;
		}
	}
	
	/**
	 * Returning false keeps the map's default reaction, which centres on the marker and opens its
	 * info window. autoZoomPan makes setNewParametersForSearch ignore that camera move.
	 */
	private class MyOnMarkerClickListener implements GoogleMap.OnMarkerClickListener{
		@Override
		public boolean onMarkerClick(Marker marker) {
			autoZoomPan=true;
			return false;
		}
	}
	
	/**
	 * Finds the surgery behind a tapped info window by title and position, then opens its detail
	 * screen with the index into addedSurgeries. A title matches the practice name, "title first
	 * last" or "first last". Positions are rounded to four decimals and must lie within 0.0005:
	 * 50.12346 gives 50.1235 and 50.12341 gives 50.1234, a difference of 0.0001, so they match.
	 */
	private class MyOnInfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {
		@Override
		public void onInfoWindowClick(Marker marker) {
			String practice_name = marker.getTitle();
			LatLng pos = marker.getPosition();
			MyLocation loc = new MyLocation(Math.round(pos.latitude*10000.0)/10000.0, Math.round(pos.longitude*10000.0)/10000.0);
	        for (int i=0; i<addedSurgeries.size(); i++) {
	        	Surgery act_surgery = addedSurgeries.get(i);
	        	MyLocation act_loc = new MyLocation(Math.round(act_surgery.getLocation().getLatitude()*10000.0)/10000.0, Math.round(act_surgery.getLocation().getLongitude()*10000.0)/10000.0);
	        	Log.d(LOG_TAG,loc.getLatitude()+" "+loc.getLongitude()+" "+act_loc.getLatitude()+" "+act_loc.getLongitude());
	        	if (act_surgery.getPracticeName().equals(practice_name) || (act_surgery.getChiefTitle() + " " + act_surgery.getChiefFirstName() + " "+ act_surgery.getChiefLastName()).equals(practice_name)
	        			|| (act_surgery.getChiefFirstName() + " " + act_surgery.getChiefLastName()).equals(practice_name)) {    
	        		if (act_loc.getLatitude()<loc.getLatitude()+0.0005 &&  act_loc.getLatitude()>loc.getLatitude()-0.0005 && act_loc.getLongitude()<loc.getLongitude()+0.0005 &&  act_loc.getLongitude()>loc.getLongitude()-0.0005) {
	        			// same surgery is found -> start surgery detail view
	        			Intent intent = new Intent(getApplicationContext(), SurgeryDetailActivity.class);
						intent.putExtra("activity",Constants.MAP_SEARCH_ACTIVITY); //from mapsearch activity
						intent.putExtra("position",i);
						StartActivity.lastActivity = Constants.MAP_SEARCH_ACTIVITY; // in this case: from mapsearch activity
						startActivity(intent);
	        			// Only the first matching surgery is opened.
	        			break;
	        		}
	        	}
	        }
		}
	}
		
	/**
	 * Searches only for IME_NULL with a key-down event. It returns false so the text field still
	 * handles the action itself.
	 */
	private class OnEditTextEnter implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if(actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
				Log.d(LOG_TAG,"input done, do search");
				doSearch();
			}
			return false;
		}
	}
	
	/**
	 * Toggles the focus panel. Closing it searches at once with the checked focuses; opening it
	 * closes the other panels first.
	 */
	private class FocusesButtonOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			stopTimerImmediately();
			if (focus_filter_map_container.getVisibility() == View.VISIBLE) {
				hideFocusesFilter();
				doSearch();
			}
			else {
				if (offers_filter_map_container.getVisibility() == View.VISIBLE) {
					hideOffersFilter();
				}
				if (disciplines_filter_map_container.getVisibility() == View.VISIBLE) {
					hideDisciplinesFilter();
				}
				showFocusesFilter();
			}
		}
	}
	
	/**
	 * Finds the checkbox's tag in Constants.FOCUSES and copies its checked state to the same
	 * index. An unknown tag changes nothing, but the timer still restarts.
	 */
	private class FocusesCheckBoxOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			stopTimerImmediately();
			CheckBox selectedCheckBox = (CheckBox) v;
			String selectedFocus = selectedCheckBox.getTag().toString();
			//Search for selected focus
			int i;
			// The loop has an empty body and stops at the match, or at FOCUSES.length when no
			// entry matches.
			for(i=0;i<Constants.FOCUSES.length && !Constants.FOCUSES[i].equals(selectedFocus);i++);
			if(i<Constants.FOCUSES.length) {
				if(selectedCheckBox.isChecked()) {
					focusesToSearch[i] = true;
				} else {
					focusesToSearch[i] = false;
				}
			}
			//Longer timer, to give the user the chance to select and deselect focuses
			startTimerAfterInputLong();
		}
	}
	
	/**
	 * Same toggling as the focus button, for the disciplines panel.
	 */
	private class DisciplinesButtonOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			stopTimerImmediately();
			if (disciplines_filter_map_container.getVisibility() == View.VISIBLE) {
				hideDisciplinesFilter();
				doSearch();
			}
			else {
				if (focus_filter_map_container.getVisibility() == View.VISIBLE) {
					hideFocusesFilter();
				}
				if (offers_filter_map_container.getVisibility() == View.VISIBLE) {
					hideOffersFilter();
				}
				showDisciplinesFilter();
			}
		}
	}
	
	/**
	 * Same lookup as for focuses, using Constants.DISCIPLINES and the normal input delay.
	 */
	private class DisciplinesCheckBoxOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v){
			stopTimerImmediately();
			CheckBox selectedCheckBox = (CheckBox) v;
			String selectedDiscipline = selectedCheckBox.getTag().toString();
			//Search for selected discipline
			int i;
			for(i=0;i<Constants.DISCIPLINES.length && !Constants.DISCIPLINES[i].equals(selectedDiscipline);i++);
			if(i<Constants.DISCIPLINES.length) {
				if(selectedCheckBox.isChecked()) {
					disciplinesToSearch[i] = true;
				} else {
					disciplinesToSearch[i] = false;
				}
			}
			startTimerAfterInput();
		}
	}
	
	/**
	 * Same toggling as the focus button, for the offers panel.
	 */
	private class OffersButtonOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			stopTimerImmediately();
			if (offers_filter_map_container.getVisibility() == View.VISIBLE) {
				hideOffersFilter();
				doSearch();
			}
			else {
				if (focus_filter_map_container.getVisibility() == View.VISIBLE) {
					hideFocusesFilter();
				}
				if (disciplines_filter_map_container.getVisibility() == View.VISIBLE) {
					hideDisciplinesFilter();
				}
				showOffersFilter();
			}
		}
	}
	
	/**
	 * Toggles the offer whose Constants.OFFERS entry equals the clicked view's tag and updates its
	 * images. The AngstPatient tag pairs with offers1, Hausbesuche with offers2 and Barrierefrei
	 * with offers3. Example: tapping offer 2's text while it is off fails the ImageView cast, so
	 * inputButtonHausbesuche and offers2ButtonImage turn active and the flag becomes true.
	 */
	private class OffersInnerButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v){
			stopTimerImmediately();
			String selectedOffer = v.getTag().toString();
			boolean isImageView = true; //Helper variable
			//Search for selected offer
			for(int i=0;i<Constants.OFFERS.length;i++) {
				if(Constants.OFFERS[i].equals(selectedOffer)) {
					// ALPHA_OFFER_INACTIVE marks an offer as off and ALPHA_OFFER_ACTIVE as on. The
					// visuals are set from the current state before it is flipped below.
					if(offersToSearch[i]) { //If the offer is actually true
						try{
							((ImageView) v).setAlpha(Constants.ALPHA_OFFER_INACTIVE);
						} catch(ClassCastException cce) {
							isImageView = false;
						}
						if(selectedOffer.equals(inputButtonAngstPatient.getTag().toString())) {
							inputButtonAngstPatient.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
							if(!isImageView) {
								offers1ButtonImage.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
							}
						} else if(selectedOffer.equals(inputButtonHausbesuche.getTag().toString())) {
							inputButtonHausbesuche.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
							if(!isImageView) {
								offers2ButtonImage.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
							}
						} else if(selectedOffer.equals(inputButtonBarrierefrei.getTag().toString())) {
							inputButtonBarrierefrei.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
							if(!isImageView) {
								offers3ButtonImage.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
							}
						} else {
							// An unknown tag is logged only when the offer was on; the flag flips
							// either way.
							Log.e(LOG_TAG, "Falscher Tag: " + selectedOffer);
						}
					} else { //If the offer is actually false
						try{
							((ImageView) v).setAlpha(Constants.ALPHA_OFFER_ACTIVE);
						} catch(ClassCastException cce) {
							isImageView = false;
						}
						if(selectedOffer.equals(inputButtonAngstPatient.getTag().toString())) {
							inputButtonAngstPatient.setAlpha(Constants.ALPHA_OFFER_ACTIVE);
							if(!isImageView) {
								offers1ButtonImage.setAlpha(Constants.ALPHA_OFFER_ACTIVE);
							}
						} else if(selectedOffer.equals(inputButtonHausbesuche.getTag().toString())) {
							inputButtonHausbesuche.setAlpha(Constants.ALPHA_OFFER_ACTIVE);
							if(!isImageView) {
								offers2ButtonImage.setAlpha(Constants.ALPHA_OFFER_ACTIVE);
							}
						} else if(selectedOffer.equals(inputButtonBarrierefrei.getTag().toString())) {
							inputButtonBarrierefrei.setAlpha(Constants.ALPHA_OFFER_ACTIVE);
							if(!isImageView) {
								offers3ButtonImage.setAlpha(Constants.ALPHA_OFFER_ACTIVE);
							}
						}
					}
					// Flipped only after the visuals, which were chosen from the old value.
					offersToSearch[i] = !offersToSearch[i];
					break;
				}
			}
			
			//Restart the timer for the search
			startTimerAfterInput();
		}
	}
	
	/**
	 * Each scheduled delay gets its own instance, and run executes on the Timer's own thread once
	 * the delay has passed.
	 */
	private class WaitAfterInputTimerTask extends TimerTask {
		@Override
		public void run() {
			Log.d(LOG_TAG,"timer off, do search");
			MapSearchActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// doSearch touches views, so it is posted to the UI thread from the timer
					// thread. Stopping and clearing the fired timer here, unless newer input has
					// scheduled another, lets the next start create a fresh Timer, since a fired
					// timer is not reused.
					if (myTask == WaitAfterInputTimerTask.this) {
						stopTimerImmediately();
					}
					doSearch();
				}
			});
		}
	}
}
