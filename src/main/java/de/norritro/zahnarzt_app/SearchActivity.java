/*
 * Runs the surgery search screen. The user enters a city or postcode, picks a distance and ticks
 * discipline, focus and offer filters, and the result list refreshes after a short pause. Filter
 * choices live in static Boolean arrays indexed like Constants.DISCIPLINES, FOCUSES and OFFERS,
 * each with an "old" snapshot taken when a filter panel opens or the distance changes; doSearch
 * compares current against old and starts LoadingResultsTask only when something differs. Typing
 * and filter clicks cancel and restart one java.util.Timer, whose task posts doSearch to the UI
 * thread, so a burst of edits leads to a single search. LoadingResultsTask queries
 * SurgerySearchController off the UI thread, puts postcode matches first and hands the list to the
 * list fragment, while LoadAutoCompleteCities fills the city suggestions from GeoDatabaseHelper.
 */
package de.norritro.zahnarzt_app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.norritro.zahnarzt_app.adapters.SurgeryAdapter;
import de.norritro.zahnarzt_app.controllers.SurgerySearchController;
import de.norritro.zahnarzt_app.db.GeoDatabaseHelper;
import de.norritro.zahnarzt_app.exceptions.SearchException;
import de.norritro.zahnarzt_app.listener.DistanceClickListener;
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

/**
 * Only one filter panel (disciplines, focuses or offers) is open at a time. Closing the open panel
 * by tapping its header again runs doSearch straight away, while ticking a box inside a panel only
 * restarts the delayed-search timer.
 */
public class SearchActivity extends MainMenuActivity {

    /**
     * The static search state below outlives this activity instance, so values typed in an earlier
     * visit are put back into the inputs by onResume. Element i of this array says whether
     * Constants.OFFERS[i] is selected.
     */
    public static Boolean offersToSearch[];
    /**
     * Snapshot of offersToSearch taken by setAllSearchesToOld; doSearch treats any element-wise
     * difference as a reason to search again.
     */
    private static Boolean oldOffersToSearch[];
    public static Boolean focusesToSearch[];
    public static Boolean oldFocusesToSearch[];
    public static Boolean disciplinesToSearch[];
    private static Boolean oldDisciplinesToSearch[];
    /**
     * Distance as the kilometre number of the chosen label times 1000, for example "5 km" gives
     * 5000. Zero means no distance has been chosen yet, which makes onCreate fall back to
     * Constants.DISTANCES[1].
     */
    public static int distanceToSearch;
    public static int oldDistanceToSearch;
    /**
     * Text of the city field at the last doSearch; the "old" partner holds the value from the
     * search before it. Both start as empty strings rather than null, so the equals calls below
     * need no null check.
     */
    public static String cityToSearch = "";
    public static String oldCityToSearch = "";
    public static String postcodeToSearch = "";
    public static String oldPostcodeToSearch = "";

    /**
     * Non-null while a delayed search is scheduled. The start methods do nothing while it is set,
     * and stopTimerImmediately cancels it and clears it, so each click or keystroke calls stop
     * first to restart the delay from zero.
     */
    private Timer myTimer;

    /*
    UI-Elements
     */
    private RelativeLayout search_main_layout;
    private RelativeLayout inputDistanceButtonContainer;
    private Button inputDistanceButton;
    private LinearLayout containerOffersButton;
    private ImageView inputButtonAngstPatient;
    private ImageView inputButtonHausbesuche;
    private ImageView inputButtonBarrierefrei;
    private ImageView offers1ButtonImage;
    private ImageView offers2ButtonImage;
    private ImageView offers3ButtonImage;
    private TextView offers1ButtonText;
    private TextView offers2ButtonText;
    private TextView offers3ButtonText;
    private RelativeLayout offers1ButtonContainer;
    private RelativeLayout offers2ButtonContainer;
    private RelativeLayout offers3ButtonContainer;
    private RelativeLayout search_offers_filter;
    private RelativeLayout search_offers_filter_container;
    private RelativeLayout containerFocusesButton;
    private TextView inputFocusesTextButton;
    private ImageView inputFocusesImageButtonPlus;
    private ImageView inputFocusesImageButtonMinus;
    private RelativeLayout search_focuses_filter;
    private RelativeLayout search_focuses_filter_container;
    private RelativeLayout disciplines_filter_map_container;
    private RelativeLayout setDisciplinesButtonContainer;
    private TextView setDisciplinesButtonText;
    private ImageView setDisciplinesButtonPlus;
    private AutoCompleteTextView inputOrt;
    private EditText inputPLZ;
    private View no_position_background;
    private RelativeLayout no_position_warning_container;
    private RelativeLayout no_position_warning;
    private RelativeLayout button_no_gps_container;
    private TextView button_no_gps;
    private RelativeLayout button_no_gps_go_to_setting_container;
    private TextView button_no_gps_go_to_setting;
    private RelativeLayout no_results_container;
    private RelativeLayout no_results;

    //CheckBox List
    private CheckBox disciplinesCheckbox1;
    private CheckBox disciplinesCheckbox2;
    private CheckBox disciplinesCheckbox3;
    private CheckBox disciplinesCheckbox4;
    private CheckBox focusesCheckbox1;
    private CheckBox focusesCheckbox2;
    private CheckBox focusesCheckbox3;
    private CheckBox focusesCheckbox4;
    private CheckBox focusesCheckbox5;
    private CheckBox focusesCheckbox6;
    private CheckBox focusesCheckbox7;
    private CheckBox focusesCheckbox8;
    private CheckBox focusesCheckbox9;

    /**
     * The latest city-suggestion lookup, kept so that a newer keystroke can cancel it while
     * citiesLoading is true.
     */
    private AsyncTask<String,Void,Void> actualCitiesTask;
    /**
     * True from LoadAutoCompleteCities.onPreExecute until that task finishes or notices its own
     * cancellation.
     */
    private boolean citiesLoading = false;

    /**
     * Rebuilt for every search result on the UI thread; onResume only calls notifyDataSetChanged
     * on it when a search has already produced one.
     */
    private SurgeryAdapter searchAdapter;

    /**
     * Created anew in each onResume and told to stop GPS in onPause. LoadingResultsTask reads its
     * coordinates when a search has no city and no postcode.
     */
    private Position pos;

    private static String LOG_TAG = "KZBV Search";

    private ArrayListFragment listFragment, listFragmentPostcode;
    /**
     * Filled on the background thread of LoadingResultsTask and then passed to the adapter and to
     * StartActivity, so it is replaced on every search rather than cleared.
     */
    private List<Surgery> searchResult;

    /**
     * Fed both from the touch listener of the main layout and from dispatchTouchEvent, so swipes
     * anywhere on the screen reach MyOnGestureListener.
     */
    private GestureDetector myGesture;



    /**
     * Finds the views, resets all three filter arrays to unselected with matching snapshots,
     * restores the distance label from the static distance, and only then wires the listeners.
     * Because the listeners are attached last, nothing here can fire a search.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        search_main_layout = (RelativeLayout) findViewById(R.id.search_main_layout);
        RelativeLayout gestureZone = search_main_layout;

        // The detector only interprets motion events; what a recognised gesture does is decided by
        // MyOnGestureListener, which receives this activity.
        myGesture = new GestureDetector(this, new MyOnGestureListener(this));

        /*
        Für OnGestureListener
         */
        gestureZone.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return myGesture.onTouchEvent(event);
                    }
                }
        );

        // A clickable view consumes ACTION_DOWN, so the layout keeps receiving the later events of
        // the same gesture and the detector sees complete swipes.
        gestureZone.setClickable(true);


        //Zurück zum Home-Screen
        RelativeLayout header_small_back_btn = (RelativeLayout) findViewById(R.id.header_small_back_btn);
        header_small_back_btn.setOnClickListener(new GotoStartOnClickListener(this));

        //Liste erzeugen
        listFragment = (ArrayListFragment) getSupportFragmentManager().findFragmentById(R.id.list_container);
        // After a configuration change the fragment manager already holds the fragment under
        // list_container, so a new one is added only when none is found; otherwise the list would
        // appear twice.
        if (listFragment == null) {
            listFragment = new ArrayListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.list_container, listFragment).commit();
        }

        //UI-Elemente zuweisen

        inputOrt = (AutoCompleteTextView) findViewById(R.id.inputOrt);
        inputPLZ = (EditText) findViewById(R.id.inputPLZ);

        inputDistanceButtonContainer = (RelativeLayout) findViewById(R.id.inputDistanceButtonContainer);
        inputDistanceButton = (Button) findViewById(R.id.inputDistanceButton);

        no_position_warning_container = (RelativeLayout) findViewById(R.id.no_position_warning_container);
        no_position_warning = (RelativeLayout) findViewById(R.id.no_position_warning);
        no_position_background = findViewById(R.id.no_position_background);
        button_no_gps_container = (RelativeLayout) findViewById(R.id.button_no_gps_container);
        button_no_gps = (TextView) findViewById(R.id.button_no_gps);
        button_no_gps_go_to_setting_container = (RelativeLayout) findViewById(R.id.button_no_gps_go_to_setting_container);
        button_no_gps_go_to_setting = (TextView) findViewById(R.id.button_no_gps_go_to_setting);

        no_results_container = (RelativeLayout) findViewById(R.id.no_reuslts_container);
        no_results = (RelativeLayout) findViewById(R.id.no_results);

        disciplines_filter_map_container = (RelativeLayout) findViewById(R.id.disciplines_filter_map_container);

        setDisciplinesButtonContainer = (RelativeLayout) findViewById(R.id.setDisciplinesButtonContainer);
        setDisciplinesButtonText = (TextView) findViewById(R.id.setDisciplinesButtonText);
        setDisciplinesButtonPlus = (ImageView) findViewById(R.id.setDisciplinesButtonPlus);

        disciplinesCheckbox1 = (CheckBox) findViewById(R.id.disciplinesCheckbox1);
        disciplinesCheckbox2 = (CheckBox) findViewById(R.id.disciplinesCheckbox2);
        disciplinesCheckbox3 = (CheckBox) findViewById(R.id.disciplinesCheckbox3);
        disciplinesCheckbox4 = (CheckBox) findViewById(R.id.disciplinesCheckbox4);

        search_focuses_filter_container = (RelativeLayout) findViewById(R.id.search_focuses_filter_container);

        containerFocusesButton = (RelativeLayout) findViewById(R.id.containerFocusesButton);
        inputFocusesTextButton = (TextView) findViewById(R.id.inputFocusesTextButton);
        inputFocusesImageButtonPlus = (ImageView) findViewById(R.id.inputFocusesImageButtonPlus);
        inputFocusesImageButtonMinus = (ImageView) findViewById(R.id.inputFocusesImageButtonMinus);
        focusesCheckbox1 = (CheckBox) findViewById(R.id.focusesCheckbox1);
        focusesCheckbox2 = (CheckBox) findViewById(R.id.focusesCheckbox2);
        focusesCheckbox3 = (CheckBox) findViewById(R.id.focusesCheckbox3);
        focusesCheckbox4 = (CheckBox) findViewById(R.id.focusesCheckbox4);
        focusesCheckbox5 = (CheckBox) findViewById(R.id.focusesCheckbox5);
        focusesCheckbox6 = (CheckBox) findViewById(R.id.focusesCheckbox6);
        focusesCheckbox7 = (CheckBox) findViewById(R.id.focusesCheckbox7);
        focusesCheckbox8 = (CheckBox) findViewById(R.id.focusesCheckbox8);
        focusesCheckbox9 = (CheckBox) findViewById(R.id.focusesCheckbox9);

        search_offers_filter_container = (RelativeLayout) findViewById(R.id.search_offers_filter_container);
        containerOffersButton = (LinearLayout) findViewById(R.id.containerOffersButton);
        inputButtonAngstPatient = (ImageView) findViewById(R.id.inputButtonAngstpatient);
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

        // setAlpha(int) takes 0 to 255. All offer icons start at ALPHA_OFFER_INACTIVE, the off
        // state matching offersToSearch being all false.
        inputButtonAngstPatient.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
        inputButtonHausbesuche.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
        inputButtonBarrierefrei.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
        offers1ButtonImage.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
        offers2ButtonImage.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
        offers3ButtonImage.setAlpha(Constants.ALPHA_OFFER_INACTIVE);

        //Bottom-Bar setzen
        super.setBottomBar();

        //Filter initialisieren

        offersToSearch = new Boolean[Constants.OFFERS.length];
        // The old arrays are clones taken right after zero-filling, so the first doSearch finds no
        // filter difference and searches only if the text, distance or position case demands it.
        for (int i = 0; i < offersToSearch.length; i++) offersToSearch[i] = false;
        oldOffersToSearch = offersToSearch.clone();
        focusesToSearch = new Boolean[Constants.FOCUSES.length];
        for (int i = 0; i < focusesToSearch.length; i++) focusesToSearch[i] = false;
        oldFocusesToSearch = focusesToSearch.clone();
        disciplinesToSearch = new Boolean[Constants.DISCIPLINES.length];
        for (int i = 0; i < disciplinesToSearch.length; i++) disciplinesToSearch[i] = false;
        oldDisciplinesToSearch = disciplinesToSearch.clone();
        // A stored distance of 10000 takes the else branch and becomes the label "10 km", which
        // extractDistanceInteger parses back to 10000. With no stored distance the label comes
        // from Constants.DISTANCES[1] and is parsed into distanceToSearch, but the button text is
        // not set in this branch.
        if (distanceToSearch == 0) {
            search_distance = Constants.DISTANCES[1];
            extractDistanceInteger();
        } else {
            search_distance = distanceToSearch / 1000 + " km";
            inputDistanceButton.setText(search_distance);
            extractDistanceInteger();
        }
        oldDistanceToSearch = distanceToSearch;

        // Shown at start when StartActivity reports no position, because a search without city or
        // postcode then has nothing to centre on.
        if (!StartActivity.positionAvailable) {
            no_position_warning_container.setVisibility(View.VISIBLE);
        }
        // Called after all views and filter arrays exist, since the listeners read those fields as
        // soon as the user touches anything.
        setOnClickListener();
    }

    //Für das OnGestureListener
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The superclass is called first so views still receive the touch, but the return value is
        // the detector's, not the one from normal dispatch.
        super.dispatchTouchEvent(ev);
        return myGesture.onTouchEvent(ev);
    }

    /**
     * The watchers are already attached when the saved texts are set here. Because the text then
     * equals cityToSearch or postcodeToSearch, afterTextChanged schedules no timer, although a
     * city of three or more letters still triggers a suggestion lookup.
     */
    @Override
    protected void onResume() {
        super.onResume();
        hideKeyboardAndSetFocus();
        // The empty string means no value; only a non-empty saved value overwrites what the field
        // shows.
        if (!cityToSearch.equals("")) {
            inputOrt.setText(cityToSearch);
        }
        if (!postcodeToSearch.equals("")) {
            inputPLZ.setText(postcodeToSearch);
        }
        // A search is repeated on resume only when a city or postcode is known but StartActivity
        // holds no surgeries, for example after that list has been emptied.
        if ((!cityToSearch.equals("") || !postcodeToSearch.equals("")) && StartActivity.surgeries.size() == 0) {
            doSearch();
        }
        // A fresh Position is made here because onPause stops the previous one's GPS use.
        pos = new Position(this);
        if(searchAdapter != null) searchAdapter.notifyDataSetChanged();
    }

    /**
     * Hiding the keyboard and cancelling the timer here keeps a pending delayed search from
     * running doSearch while the activity is not in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        hideKeyboardAndSetFocus();
        stopTimerImmediately();
        // pos is always set by onResume, which runs before any onPause.
        pos.stopUsingGPS();
    }

    /**
     * Several views share one listener instance so that the container, text and icon of a header
     * all act as one button.
     */
    private void setOnClickListener() {

        OnEditTextEnter onEditTextEnter = new OnEditTextEnter();
        inputOrt.setOnEditorActionListener(onEditTextEnter);
        inputPLZ.setOnEditorActionListener(onEditTextEnter);

        // The city field has its own watcher because, besides scheduling a search, it also loads
        // suggestions; the postcode field uses the plain OnEditTextInput.
        inputOrt.addTextChangedListener(new OnCityInputTextWatcher());
        OnEditTextInput onEditTextInput = new OnEditTextInput();
        inputPLZ.addTextChangedListener(onEditTextInput);

        OnEditTextFocuses onEditTextFocuses = new OnEditTextFocuses();
        inputOrt.setOnFocusChangeListener(onEditTextFocuses);
        inputPLZ.setOnFocusChangeListener(onEditTextFocuses);

        /*
        Suche bei Auswahl der autoincomplete-Stadt starten
         */
        inputOrt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Choosing a suggestion searches at once and cancels the timer that the text
                // change just scheduled, so the choice does not search a second time.
                stopTimerImmediately();
                doSearch();
            }
        });

        //Distanz-Button
        DistanceClickListener distanceClickListener =  new DistanceClickListener(this);
        inputDistanceButtonContainer.setOnClickListener(distanceClickListener);
        inputDistanceButton.setOnClickListener(distanceClickListener);

        // An empty listener still makes the view clickable, so taps on the warning overlay are
        // consumed instead of reaching the list beneath it.
        no_position_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        //no_gps button
        button_no_gps_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                no_position_warning_container.setVisibility(View.INVISIBLE);
            }
        });
        button_no_gps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                no_position_warning_container.setVisibility(View.INVISIBLE);
            }
        });
        button_no_gps_go_to_setting_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system location settings; the overlay stays visible, and pos is
                // created again in onResume when the user comes back.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        button_no_gps_go_to_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        //Discipliines - Filter
        DisciplinesButtonOnClickListener disciplinesButtonOnClickListener = new DisciplinesButtonOnClickListener();
        // One listener toggles the disciplines panel and decides whether to search, whichever of
        // its three views was tapped.
        setDisciplinesButtonContainer.setOnClickListener(disciplinesButtonOnClickListener);
        setDisciplinesButtonText.setOnClickListener(disciplinesButtonOnClickListener);
        setDisciplinesButtonPlus.setOnClickListener(disciplinesButtonOnClickListener);

        // Checkbox tags must equal entries of Constants.DISCIPLINES, since the listener finds the
        // array index by matching the tag text.
        DisciplinesCheckBoxOnClickListener disciplinesCheckBoxOnClickListener = new DisciplinesCheckBoxOnClickListener();
        disciplinesCheckbox1.setOnClickListener(disciplinesCheckBoxOnClickListener);
        disciplinesCheckbox2.setOnClickListener(disciplinesCheckBoxOnClickListener);
        disciplinesCheckbox3.setOnClickListener(disciplinesCheckBoxOnClickListener);
        disciplinesCheckbox4.setOnClickListener(disciplinesCheckBoxOnClickListener);

        //Focuses - Filter
        FocusesButtonOnClickListener focusesButtonOnClickListener = new FocusesButtonOnClickListener();
        containerFocusesButton.setOnClickListener(focusesButtonOnClickListener);
        inputFocusesTextButton.setOnClickListener(focusesButtonOnClickListener);
        inputFocusesImageButtonPlus.setOnClickListener(focusesButtonOnClickListener);
        inputFocusesImageButtonMinus.setOnClickListener(focusesButtonOnClickListener);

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

        // Like the overlay above, this empty listener swallows taps that land between the
        // checkboxes, so they do not fall through to views behind the open panel.
        search_focuses_filter_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        //Offers - Filter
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

        search_offers_filter_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Opening a panel first cancels any pending search and snapshots every filter, so only changes
     * made while the panel is open count as differences. The timer started afterwards runs the
     * search even if the user never closes the panel.
     */
    private void showDisciplinesFilter() {
        stopTimerImmediately();
        hideKeyboardAndSetFocus();
        // Must run before the user edits any checkbox; otherwise doSearch would compare against an
        // older baseline.
        setAllSearchesToOld();
        no_results_container.setVisibility(View.INVISIBLE);
        no_position_warning_container.setVisibility(View.INVISIBLE);
        disciplines_filter_map_container.setVisibility(View.VISIBLE);
        setDisciplinesButtonPlus.setImageResource(R.drawable.minus_klein);
        // If nothing is changed before the timer fires, doSearch finds no difference and only
        // closes the panel again.
        startTimerAfterOpenFilter();
    }

    /**
     * Only changes visibility and the icon; the caller decides whether a search follows.
     */
    private void hideDisciplinesFilter() {
        disciplines_filter_map_container.setVisibility(View.INVISIBLE);
        setDisciplinesButtonPlus.setImageResource(R.drawable.plus_klein);
    }

    /**
     * Same steps as showDisciplinesFilter, but with the longer 8000 ms delay, and the plus and
     * minus icons are swapped by visibility instead of by changing the image.
     */
    private void showFocusesFilter() {
        stopTimerImmediately();
        hideKeyboardAndSetFocus();
        setAllSearchesToOld();
        no_results_container.setVisibility(View.INVISIBLE);
        no_position_warning_container.setVisibility(View.INVISIBLE);
        search_focuses_filter_container.setVisibility(View.VISIBLE);
        inputFocusesImageButtonPlus.setVisibility(View.INVISIBLE);
        inputFocusesImageButtonMinus.setVisibility(View.VISIBLE);
        // With nine checkboxes in this panel, the timer that starts on opening waits 8000 ms
        // rather than the shorter opening delay.
        startTimerAfterOpenFilterLong();
    }

    private void hideFocusesFilter() {
        search_focuses_filter_container.setVisibility(View.INVISIBLE);
        inputFocusesImageButtonPlus.setVisibility(View.VISIBLE);
        inputFocusesImageButtonMinus.setVisibility(View.INVISIBLE);
    }

    /**
     * Same as the other show methods, using the Constants.TIME_TO_WAIT_AFTER_OPEN_FILTER delay;
     * the offers header has no icon to swap.
     */
    private void showOffersFilter() {
        stopTimerImmediately();
        hideKeyboardAndSetFocus();
        setAllSearchesToOld();
        no_results_container.setVisibility(View.INVISIBLE);
        no_position_warning_container.setVisibility(View.INVISIBLE);
        search_offers_filter_container.setVisibility(View.VISIBLE);
        startTimerAfterOpenFilter();
    }

    private void hideOffersFilter() {
        search_offers_filter_container.setVisibility(View.INVISIBLE);
    }

    /**
     * Unlike the focuses and offers headers, this one cancels the timer before either branch, so
     * opening the panel also drops any pending search.
     */
    private class DisciplinesButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            stopTimerImmediately();
            // Visible means the user is closing the panel, so the selection is applied
            // immediately; doSearch skips the query if no box changed.
            if (disciplines_filter_map_container.getVisibility() == View.VISIBLE) {
                hideDisciplinesFilter();
                //refresh search
                doSearch();
            } else {
                // The other panels are closed without searching. Their changes stay in the arrays
                // and are compared when a search next runs.
                if (search_focuses_filter_container.getVisibility() == View.VISIBLE) {
                    hideFocusesFilter();
                }
                if (search_offers_filter_container.getVisibility() == View.VISIBLE) {
                    hideOffersFilter();
                }
                showDisciplinesFilter();
            }
        }
    }

    /**
     * CompoundButton toggles its checked state before calling the click listener, so isChecked
     * already holds the new value here.
     */
    private class DisciplinesCheckBoxOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            stopTimerImmediately();
            CheckBox selectedCheckBox = (CheckBox) v;
            // The tag is the discipline name; a checkbox without a tag would make
            // getTag().toString() throw.
            String selectedDiscipline = selectedCheckBox.getTag().toString();
            int i;
            // Linear search by name. After the loop, i equals the array length when no entry
            // matched.
            for (i = 0; i < Constants.DISCIPLINES.length; i++) {
                if (Constants.DISCIPLINES[i].equals(selectedDiscipline)) break;
            }

            // An unknown tag changes nothing, but the timer below is still restarted.
            if (i < Constants.DISCIPLINES.length) {
                if (selectedCheckBox.isChecked()) {
                    disciplinesToSearch[i] = true;
                } else {
                    disciplinesToSearch[i] = false;
                }
            }

            // Ticking a box restarts the delay from zero because the timer was stopped at the top
            // of this method.
            startTimerAfterInput();
        }

    }

    /**
     * Here the timer is only stopped on the closing branch; when opening, showFocusesFilter stops
     * it itself.
     */
    private class FocusesButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            setBottomBarBack();
            // Closing the panel searches at once, with the timer cancelled first so the same
            // change does not trigger a second, delayed search.
            if (search_focuses_filter_container.getVisibility() == View.VISIBLE) {
                hideFocusesFilter();
                //refresh search
                stopTimerImmediately();
                doSearch();
            } else {
                if (search_offers_filter_container.getVisibility() == View.VISIBLE) {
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
     * Same tag-to-index lookup as for disciplines, against Constants.FOCUSES, but it waits with
     * startTimerAfterInputLong (5000 ms) after each tick.
     */
    private class FocusesCheckBoxOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            stopTimerImmediately();
            CheckBox selectedCheckBox = (CheckBox) v;
            String selectedFocus = selectedCheckBox.getTag().toString();
            int i;
            for (i = 0; i < Constants.FOCUSES.length; i++) {
                if (Constants.FOCUSES[i].equals(selectedFocus)) break;
            }

            if (i < Constants.FOCUSES.length) {
                if (selectedCheckBox.isChecked()) {
                    focusesToSearch[i] = true;
                } else {
                    focusesToSearch[i] = false;
                }
            }

            // Example: the panel opens (8000 ms timer), a box is ticked after 3 s, the timer
            // restarts at 5000 ms, and the search runs about 8 s after opening unless another tick
            // follows.
            startTimerAfterInputLong();
        }

    }

    /**
     * Mirrors FocusesButtonOnClickListener for the offers panel: closing searches at once, opening
     * closes the other panels and shows this one.
     */
    private class OffersButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            setBottomBarBack();
            if (search_offers_filter_container.getVisibility() == View.VISIBLE) {
                hideOffersFilter();
                //refresh search
                stopTimerImmediately();
                doSearch();
            } else {
                if (search_focuses_filter_container.getVisibility() == View.VISIBLE) {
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
     * Two icon sets stand for the same offer: the header icons inputButtonAngstPatient,
     * inputButtonHausbesuche and inputButtonBarrierefrei, and the panel buttons offers1 to
     * offers3. A tap on either kind must dim or light both, and flip the array entry exactly once.
     */
    private class OffersInnerButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            stopTimerImmediately();

            // Every view wired to this listener needs a tag equal to one of Constants.OFFERS and
            // to the tag of one header icon.
            String selectedOffer = v.getTag().toString();
            boolean isImageView = true;

            //schaue welches Angebotes ausgewählt wurde
            int i;
            for (i = 0; i < Constants.OFFERS.length; i++) {
                if (Constants.OFFERS[i].equals(selectedOffer)) break;
            }

            // Tags not found in Constants.OFFERS leave every icon and the array as they are.
            // Otherwise the current array value chooses the branch and the entry is flipped after
            // the icons are updated. Example: tapping offers1ButtonText while the first offer is
            // off fails the ImageView cast, so the header icon and offers1ButtonImage both get
            // ALPHA_OFFER_ACTIVE and the entry turns true.
            if (i < Constants.OFFERS.length) {
                //Ändere die Anzeige des Buttons
                if (offersToSearch[i]) {
                    // Tapping the image itself dims it through the cast. Tapping its container or
                    // text throws ClassCastException, so the matching panel image is updated
                    // explicitly below.
                    try {
                        ((ImageView) v).setAlpha(Constants.ALPHA_OFFER_INACTIVE);
                    } catch (ClassCastException e) {
                        isImageView = false;
                    }
                    // Matching the tapped tag against each header icon's tag decides which header
                    // and panel pair is updated.
                    if (selectedOffer.equals(inputButtonAngstPatient.getTag().toString())) {
                        inputButtonAngstPatient.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
                        if (!isImageView) offers1ButtonImage.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
                    } else {
                        if (selectedOffer.equals(inputButtonHausbesuche.getTag().toString())) {
                            inputButtonHausbesuche.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
                            if (!isImageView) offers2ButtonImage.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
                        } else {
                            if (selectedOffer.equals(inputButtonBarrierefrei.getTag().toString())) {
                                inputButtonBarrierefrei.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
                                if (!isImageView) offers3ButtonImage.setAlpha(Constants.ALPHA_OFFER_INACTIVE);
                            } else {
                                Log.e(LOG_TAG, "Falscher Tag: " + selectedOffer);
                            }
                        }
                    }
                } else {
                    try {
                        ((ImageView) v).setAlpha(Constants.ALPHA_OFFER_ACTIVE);
                    } catch (ClassCastException e) {
                        isImageView = false;
                    }
                    if (selectedOffer.equals(inputButtonAngstPatient.getTag().toString())) {
                        inputButtonAngstPatient.setAlpha(Constants.ALPHA_OFFER_ACTIVE);
                        if (!isImageView) offers1ButtonImage.setAlpha(Constants.ALPHA_OFFER_ACTIVE);
                    } else {
                        if (selectedOffer.equals(inputButtonHausbesuche.getTag().toString())) {
                            inputButtonHausbesuche.setAlpha(Constants.ALPHA_OFFER_ACTIVE);
                            if (!isImageView) offers2ButtonImage.setAlpha(Constants.ALPHA_OFFER_ACTIVE);
                        } else {
                            if (selectedOffer.equals(inputButtonBarrierefrei.getTag().toString())) {
                                inputButtonBarrierefrei.setAlpha(Constants.ALPHA_OFFER_ACTIVE);
                                if (!isImageView) offers3ButtonImage.setAlpha(Constants.ALPHA_OFFER_ACTIVE);
                            }
                        }
                    }
                }
                //Ändert den Boolean-Array für die Filter
                offersToSearch[i] = !offersToSearch[i];
            }
            // Reached even for an unknown tag, so the delayed search is restarted in every case.
            startTimerAfterInput();
        }
    }

    /**
     * Watches the postcode field. Each keystroke cancels the pending timer in onTextChanged, and
     * afterTextChanged schedules a new one, so the search runs Constants.TIME_TO_WAIT_AFTER_INPUT
     * after the last keystroke.
     */
    private class OnEditTextInput implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d(LOG_TAG, "before changed");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(LOG_TAG, "on changed");
            // onTextChanged runs before afterTextChanged for the same edit, which is why myTimer
            // is normally null again when the condition below is checked.
            stopTimerImmediately();
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d(LOG_TAG, "after changed: " + s.toString());
            // && binds tighter than ||. An empty field therefore always schedules a delayed
            // search, while other text does so only when no timer is set and the text differs from
            // both the last searched city and the last searched postcode.
            if (myTimer == null && !s.toString().equals(cityToSearch) && !s.toString().equals(postcodeToSearch) || s.length() == 0) {
                myTimer = new Timer();
                myTask = new WaitAfterInputTimerTask();
                myTimer.schedule(myTask, Constants.TIME_TO_WAIT_AFTER_INPUT);
            }
        }
    }

    /**
     * Same delayed-search logic as OnEditTextInput, and in addition it starts a city suggestion
     * lookup for the current text.
     */
    private class OnCityInputTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d(LOG_TAG, "before changed");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(LOG_TAG, "on changed");
            stopTimerImmediately();
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d(LOG_TAG, "after changed: " + s.toString());
            if (myTimer == null && !s.toString().equals(cityToSearch) && !s.toString().equals(postcodeToSearch) || s.length() == 0) {
                myTimer = new Timer();
                myTask = new WaitAfterInputTimerTask();
                myTimer.schedule(myTask, Constants.TIME_TO_WAIT_AFTER_INPUT);
            }
            String actual_string = s.toString();
            // Suggestions are loaded only from the third character on, for example "Ber" but not
            // "Be".
            if (actual_string.length() > 2){
                // A lookup still running for a shorter prefix is cancelled so that an older,
                // slower result cannot replace the newer suggestions.
                if(actualCitiesTask != null && citiesLoading) {
                    actualCitiesTask.cancel(true);
                    citiesLoading = false;
                }
                // The task object is kept so that the next keystroke can cancel it; execute
                // returns that same task.
                actualCitiesTask = new LoadAutoCompleteCities().execute(actual_string);
            }
        }
    }

    /**
     * Switching the bottom bar when an input gains focus; losing focus changes nothing here.
     */
    private class OnEditTextFocuses implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                setBottomBarBack();
            }
        }
    }

    /**
     * Treats Enter as "search now": the pending timer is cancelled and doSearch runs directly.
     */
    private class OnEditTextEnter implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            setBottomBarBack();
            // IME_NULL with ACTION_DOWN is the Enter key reported as a key event; the ACTION_UP of
            // the same press fails this test, so the search runs once per press.
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
                stopTimerImmediately();
                doSearch();
            }
            // Returning false leaves the event unconsumed, so the field's default editor handling
            // still runs.
            return false;
        }
    }


    /**
     * Timer.cancel stops a task that has not started yet. A task that has already posted its
     * runnable still runs doSearch; the identity check in WaitAfterInputTimerTask keeps it from
     * clearing a newer timer.
     */
    private void stopTimerImmediately() {
        if (myTimer != null) {
            myTimer.cancel();
            myTimer = null;
        }
    }

    //Startet den Timer, falls keiner läuft
    private void startTimerAfterInput() {
        // Does nothing if a timer is pending, so calling it a second time does not push the search
        // further back; callers stop the timer first when they want a fresh delay.
        if (myTimer == null) {
            myTimer = new Timer();
            myTask = new WaitAfterInputTimerTask();
            myTimer.schedule(myTask, Constants.TIME_TO_WAIT_AFTER_INPUT);
        }
    }

    /**
     * Same as startTimerAfterInput with a fixed 5000 ms delay, used after focus checkbox ticks.
     */
    private void startTimerAfterInputLong() {
        if (myTimer == null) {
            myTimer = new Timer();
            myTask = new WaitAfterInputTimerTask();
            myTimer.schedule(myTask, 5000L);
        }
    }

    /**
     * Delay used when the disciplines or offers panel opens, taken from
     * Constants.TIME_TO_WAIT_AFTER_OPEN_FILTER.
     */
    private void startTimerAfterOpenFilter() {
        if (myTimer == null) {
            myTimer = new Timer();
            myTask = new WaitAfterInputTimerTask();
            myTimer.schedule(myTask, Constants.TIME_TO_WAIT_AFTER_OPEN_FILTER);
        }
    }

    /**
     * Fixed 8000 ms delay for opening the focuses panel.
     */
    private void startTimerAfterOpenFilterLong() {
        if (myTimer == null) {
            myTimer = new Timer();
            myTask = new WaitAfterInputTimerTask();
            myTimer.schedule(myTask, 8000L);
        }
    }

    /**
     * The task most recently scheduled by any start method or watcher; a fired task compares
     * itself with this field to learn whether newer input replaced it.
     */
    WaitAfterInputTimerTask myTask;

    /**
     * Runs on the Timer's own thread, so the search is posted to the UI thread. There the fired
     * timer is stopped and cleared, unless newer input has scheduled another, which lets the next
     * input schedule a new delay.
     */
    private class WaitAfterInputTimerTask extends TimerTask {

        @Override
        public void run() {
            Log.d(LOG_TAG, "timer off, do search");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (myTask == WaitAfterInputTimerTask.this) {
                        stopTimerImmediately();
                    }
                    doSearch();
                }
            });
        }
    }

    /**
     * Moving focus to the container takes it away from both text fields, and the container's
     * window token is used to close the soft keyboard with no flags.
     */
    public void hideKeyboardAndSetFocus() {
        // Requesting focus elsewhere ends the cursor in inputOrt and inputPLZ, so their focus
        // listeners do not keep the input mode active.
        findViewById(R.id.inputFilterContainerFirstLine).requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.inputFilterContainerFirstLine).getWindowToken(), 0);
    }

    /**
     * Shifts the last searched city and postcode into the old fields, then reads the fields, so
     * doSearch can see whether either text changed since the previous search.
     */
    private void getCityAndPLZ() {
        // Null is turned into "" so that the equals comparisons in doSearch never see null.
        if (cityToSearch != null) oldCityToSearch = cityToSearch;
        else oldCityToSearch = "";
        if (postcodeToSearch != null) oldPostcodeToSearch = postcodeToSearch;
        else oldPostcodeToSearch = "";
        cityToSearch = inputOrt.getText().toString();
        postcodeToSearch = inputPLZ.getText().toString();

    }

    /**
     * Distance label as shown on the button, in the form "<number> <unit>"; only the number before
     * the first whitespace is used.
     */
    private String search_distance;

    /**
     * The snapshot is taken before the new value is stored. If the filters are untouched, a
     * different distance is then the only difference doSearch finds, for example 5000 against
     * 10000 after choosing "10 km". Picking the same distance again snapshots that value and so
     * starts no query by itself.
     */
    public void setNewDistance(String distance) {
        setAllSearchesToOld();
        search_distance = distance;
        inputDistanceButton.setText(search_distance);
        extractDistanceInteger();
        doSearch();
    }


    /**
     * Records the current distance and filters as the baseline for the next doSearch. clone copies
     * each array, so later ticks do not change the snapshot.
     */
    private void setAllSearchesToOld() {
        oldDistanceToSearch = distanceToSearch;
        oldFocusesToSearch = focusesToSearch.clone();
        oldOffersToSearch = offersToSearch.clone();
        oldDisciplinesToSearch = disciplinesToSearch.clone();
    }

    /**
     * Example: "25 km" splits on whitespace into "25" and "km", giving 25 * 1000 = 25000. A label
     * without a leading integer would throw NumberFormatException.
     */
    private void extractDistanceInteger() {
        distanceToSearch = Integer.parseInt(search_distance.split("\\s")[0]) * 1000;
    }

    /**
     * Always closes the panels and the keyboard first, then decides whether to query. The query
     * runs only if city or postcode changed since the previous call, or distance or filters differ
     * from the last snapshot. With no city, no postcode and no position, the warning is shown
     * instead.
     */
    public void doSearch() {

        hideDisciplinesFilter();
        hideFocusesFilter();
        hideOffersFilter();

        hideKeyboardAndSetFocus();

        // The internet check runs on its own thread and doSearch does not wait for it. Only an
        // IOException changes state here, by setting StartActivity.internetAvailable to false.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    SearchActivity.super.isInternetAvailable();
                } catch (IOException e) {
                    StartActivity.internetAvailable = false;
                }
            }
        };
        thread.start();

        // Must run before the comparisons below, because it is what moves the previous texts into
        // oldCityToSearch and oldPostcodeToSearch.
        getCityAndPLZ();
        // Searching by position alone needs a position; with both texts empty and none available,
        // only the warning appears.
        if (cityToSearch.equals("") && postcodeToSearch.equals("") && !StartActivity.positionAvailable) {
            no_position_warning_container.setVisibility(View.VISIBLE);
        } else {
            // Any one difference is enough. Unchanged input with unchanged filters, for example
            // Enter pressed twice, starts no second query.
            if (distanceToSearch != oldDistanceToSearch ||
                    !isDisciplinesToSearchOld() ||
                    !isOffersToSearchOld() ||
                    !isFocusesToSearchOld() ||
                    !cityToSearch.equals(oldCityToSearch) ||
                    !postcodeToSearch.equals(oldPostcodeToSearch)) {
                no_position_warning_container.setVisibility(View.INVISIBLE);
                //loading screen
                new LoadingResultsTask().execute();
            }
        }
    }

    /**
     * Elements are compared by reference. This equals comparing values because every element is
     * set by autoboxing a boolean, which yields the shared Boolean.TRUE or Boolean.FALSE, and
     * clone copies those references. Both arrays have the same length because the old one is
     * always a clone.
     */
    private boolean isOffersToSearchOld() {
        for (int i = 0; i < offersToSearch.length; i++) {
            // Returns false at the first index whose selection differs from the snapshot.
            if (offersToSearch[i] != oldOffersToSearch[i]) return false;
        }
        return true;
    }

    private boolean isFocusesToSearchOld() {
        for (int i = 0; i < focusesToSearch.length; i++) {
            if (focusesToSearch[i] != oldFocusesToSearch[i]) return false;
        }
        return true;
    }

    private boolean isDisciplinesToSearchOld() {
        for (int i = 0; i < disciplinesToSearch.length; i++) {
            if (disciplinesToSearch[i] != oldDisciplinesToSearch[i]) return false;
        }
        return true;
    }

    /**
     * Clearing the old value too means an empty field is compared against "" in doSearch. The text
     * is set through runOnUiThread so the method can be called from any thread.
     */
    public void clearCityInput() {
        cityToSearch = "";
        oldCityToSearch = "";
        // Setting the text to "" fires OnCityInputTextWatcher, whose empty-text rule schedules a
        // delayed search.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inputOrt.setText("");
            }
        });
    }

    /**
     * Postcode counterpart of clearCityInput; the emptied field likewise schedules a delayed
     * search through OnEditTextInput.
     */
    public void clearPostcodeInput() {
        postcodeToSearch = "";
        oldPostcodeToSearch = "";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inputPLZ.setText("");

            }
        });
    }

    /**
     * Shows a progress dialog, builds the result list in the background, posts the adapter and the
     * empty-result notice to the UI thread, and dismisses the dialog when finished, also after a
     * SearchException.
     */
    private class LoadingResultsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute; null if creation never happened.
         */
        Dialog progress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute already runs on the UI thread, so runOnUiThread shows the dialog at
            // once, before doInBackground starts.
            if(SearchActivity.this != null) {
                SearchActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress = ProgressDialog.show(SearchActivity.this,
                                getString(R.string.loading_header),
                                getString(R.string.loading_content));
                    }
                });
            }
        }

        /**
         * The controller's ordinary search is always done for StartActivity.actual_location. If
         * only a postcode is given, postcode matches come first and anything they share with the
         * ordinary search is removed from it. The list, and how many leading entries are postcode
         * matches, go to a new adapter.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // Perform the search with the SurgerySearchController

            SurgerySearchController surgerySearchController
                    = new SurgerySearchController(SearchActivity.this);

            try {
                // When StartActivity.cityInput is set and no city or postcode is given, the search
                // centres on the device's current coordinates from pos.
                if(StartActivity.cityInput && cityToSearch.equals("") && postcodeToSearch.equals("")){
                    StartActivity.actual_location = new MyLocation(pos.getLatitude(), pos.getLongitude());
                }

                // Run for every search, including a postcode-only one, which adds its postcode
                // matches in front of this list.
                List<Surgery> normalSearch = surgerySearchController.searchSurgeries(StartActivity.actual_location);

                Log.d(LOG_TAG, "normalSearch.size(): " + normalSearch.size());

                // -1 tells the adapter there is no postcode block at the start of the list;
                // otherwise it holds the number of postcode matches.
                int sizePostcode = -1;

                searchResult = new ArrayList<>();

                // Entered only for a postcode with an empty city; a city, with or without a
                // postcode, uses just the ordinary search.
                if(!postcodeToSearch.equals("") && cityToSearch.equals("")) {
                    //Nur Suche nach PLZ
                    Log.d(LOG_TAG, "search for postcode: " + postcodeToSearch);

                    searchResult.addAll(surgerySearchController.searchSurgeriesForPostcode(postcodeToSearch));

                    sizePostcode = searchResult.size();

                    Log.d(LOG_TAG, "searchResult.size(): " + searchResult.size());

                    //Entferne Überschneidungen
                    for(int i = 0; i < searchResult.size(); i++) {
                        // Duplicates are found with List.contains and remove, so Surgery equality
                        // decides them. Example: 3 postcode matches and 10 ordinary results with 2
                        // in common give 3 + 8 = 11 entries, with sizePostcode 3.
                        Surgery actSurg = searchResult.get(i);
                        if(normalSearch.contains(actSurg)) {
                            normalSearch.remove(actSurg);
                            Log.d(LOG_TAG, "match found at pos: " + i);
                        }
                    }
                }
                // The postcode block stays in front, so the adapter can treat the first
                // sizePostcode entries separately.
                searchResult.addAll(normalSearch);

                // The anonymous Runnable needs an effectively final copy of the local count.
                final int sizePostcodeDeliver = sizePostcode;

                // Views and the adapter may only be touched on the UI thread, so the new adapter
                // is built and set there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Construct a new SurgeryAdapter to hold the surgery list
                        searchAdapter = new SurgeryAdapter(SearchActivity.this,
                                R.layout.surgery_list_item,
                                searchResult,
                                sizePostcodeDeliver);

                        if (listFragment != null) {
                            if (searchAdapter != null) {
                                listFragment.setListAdapter(searchAdapter);
                            }
                        }
                    }
                });


                Log.d(LOG_TAG, "searchResult.size(): " + searchResult.size());
                // The notice is toggled on the UI thread; the list is then passed to StartActivity
                // on this background thread, also when it is empty.
                if(searchResult.size() == 0){
                    Log.e(LOG_TAG, "show no results container");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            no_results_container.setVisibility(View.VISIBLE);
                        }
                    });
                }
                else {
                    Log.e(LOG_TAG, "hide no results container");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            no_results_container.setVisibility(View.INVISIBLE);
                        }
                    });
                }

                //Set the resulting list to StartActivity
                StartActivity.setNewSurgerieList(searchResult);
            } catch (SearchException e) {
                // A failed search is only logged: the adapter, the notice and StartActivity's list
                // keep their previous state, and the dialog still closes in onPostExecute.
                Log.e(LOG_TAG, e.getMessage());
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * onPostExecute already runs on the UI thread, so the posted dismiss runs immediately.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Null when no dialog was created; the check avoids calling dismiss on nothing.
            if(progress != null){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                    }
                });
            }

        }
    }

    /**
     * Loads city names that match the typed text from the geo database in the background and sets
     * them as suggestions on inputOrt.
     */
    private class LoadAutoCompleteCities extends AsyncTask<String, Void, Void> {

        /**
         * Filled in doInBackground and read in onPostExecute; it stays null if the task was given
         * the wrong number of arguments.
         */
        private List<String> actualCities;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the background work starts, so a keystroke that comes in
            // meanwhile sees the task as loading and can cancel it.
            citiesLoading = true;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Exactly one search string is expected; any other count only logs an error.
            if(params.length == 1) {

                // Cancellation is checked before and after opening the database. The flags are
                // reset here because a cancelled task does not reach onPostExecute, unless they
                // already belong to the newer task that replaced this one.
                if(isCancelled()){
                    if (actualCitiesTask == this) {
                        citiesLoading = false;
                        actualCitiesTask = null;
                    }
                    return null;
                }
                // Opening the database may take a while, so cancellation is checked again right
                // after it, before the query.
                final GeoDatabaseHelper geoDb = new GeoDatabaseHelper(SearchActivity.this);
                geoDb.getReadableDatabase();
                if(isCancelled()){
                    if (actualCitiesTask == this) {
                        citiesLoading = false;
                        actualCitiesTask = null;
                    }
                    geoDb.close();
                    return null;
                }
                // The database is closed once the names are read, so it stays open only for this
                // one lookup.
                actualCities = geoDb.getCitiesForString(params[0]);
                geoDb.close();
            }
            else {
                Log.e(LOG_TAG, "More than one String supplied to LoadAutoCompleteCities");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Replaces the adapter with one holding just this lookup's names, shown with the
            // autocomplete_item layout.
            inputOrt.setAdapter(new ArrayAdapter<>(SearchActivity.this, R.layout.autocomplete_item,
                    actualCities));
            // Clearing both fields marks that no lookup is running, so the next keystroke starts a
            // new task without cancelling anything.
            citiesLoading = false;
            actualCitiesTask = null;
        }
    }
}
