package de.norritro.zahnarzt_app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.norritro.zahnarzt_app.dialogs.ImpressumDialog;
import de.norritro.zahnarzt_app.dialogs.SendFailureDialog;
import de.norritro.zahnarzt_app.dialogs.ShowFailureGoogleMapsDialog;
import de.norritro.zahnarzt_app.helpers.Helper;
import de.norritro.zahnarzt_app.listener.MyOnGestureListener;
import de.norritro.zahnarzt_app.model.Position;
import de.norritro.zahnarzt_app.model.Surgery;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * The SurgeryDetailActivity displays the details of the selected dental-surgery
 */
@TargetApi(9)
public class SurgeryDetailActivity extends MainMenuActivity {

	private static final String LOG_TAG = "Dental Board Surgery Detail";

	/** the selected surgery */
	private Surgery selectedSurgery;

	/** the RelativeLayout with all practice-informations */
	private RelativeLayout detailPracticeNameContainer;

	/** the TextView with the practice-name */
	private TextView detailPracticeName;
	/** the LinearLayout with all chiefs-names */
	private LinearLayout detailAllNameContainerLine1;
	/** the LinearLayout of the chiefs-name */
	private LinearLayout detailName1Container;
	/** the TextView with the chiefs-name */
	private TextView detailName1;
	/** the ImageView of the button to show the surgery on the map */
	private ImageView detailNoPracticeNameMapButton;
	/** the LinearLayout of the name 2 */
	private LinearLayout detailName2Container;
	/** the TextView with the name 2 */
	private TextView detailName2;
	/** the ImageView of the button to show the surgery on the map */
	private ImageView detailNoPracticeAndChiefNameMapButton;
	/** the LinearLayout with all chiefs-names */
	private LinearLayout detailAllNameContainerLine2;
	/** the RelativeLayout of the name 3 */
	private RelativeLayout detailName3Container;
	/** the TextView with the name 3 */
	private TextView detailName3;
	/** the RelativeLayout of the name 4 */
	private RelativeLayout detailName4Container;
	/** the TextView with the name 4 */
	private TextView detailName4;
	/** the LinearLayout with all chiefs-names */
	private LinearLayout detailAllNameContainerLine3;
	/** the RelativeLayout of the name 5 */
	private RelativeLayout detailName5Container;
	/** the TextView with the name 5 */
	private TextView detailName5;
	/** the TextView marking a group practice */
	private TextView detailGroupPractice;
	/** the ImageView of the button to show the surgery on the map */
	private ImageView detailMapButton;
	
	/** the RelativeLayout with the address */
	private RelativeLayout detailAddressContainer;
	/** the TextView with the street */
	private TextView detailStreet;
	/** the TextView with the city */
	private TextView detailCity;
	/** the ImageView of the button to route to the address */
	private ImageView detailRouteButton;
	/** the RelativeLayout with the phone */
	private RelativeLayout detailPhoneContainer;
	/** the TextView with the phone */
	private TextView detailPhone;
	/** the ImageView of the button to call the phone-number */
	private ImageView detailCallButton;
	/** the RelativeLayout with contacts */
	private RelativeLayout detailContactsContainer;
	/** the ImageView of contacts */
	private ImageView detailContactsButton;
	/** the RelativeLayout with the mobile */
	private RelativeLayout detailMobileContainer;
	/** the TextView with the mobile */
	private TextView detailMobile;
	/** the ImageView of the button to call the mobile-number */
	private ImageView detailMobileCallButton;
	/** the RelativeLayout with the email */
	private RelativeLayout detailEmailContainer;
	/** the TextView with the email */
	private TextView detailEMail;
	/** the RelativeLayout of the homepage */
	private RelativeLayout detailHomepageContainer;
	/** the TextView with the the homepage */
	private TextView detailHomepage;
	/** the TextView with the the disciplines */
	private TextView detailDisciplines;
	/** the RelativeLayout of the focuses */
	private RelativeLayout detailFocusesContainer;
	/** the TextView with the the focus */
	private TextView detailFocuses;
	
	private LinearLayout containerOffersDetail;
	/** the ImageView of the icon of no offers */
	private ImageView detailNoOfferIcon;
	/** the ImageView of the offer icon 1 */
	private ImageView angstpatientIconDetail;
	/** the ImageView of the offer icon 2 */
	private ImageView hausbesucheIconDetail;
	/** the ImageView of the offer icon 3 */
	private ImageView barrierefreiIconDetail;
	/** the TextView with the the offer */
	private TextView detailOffers1;
	/** the TextView with the the offer */
	private TextView detailOffers2;
	/** the TextView with the the offer */
	private TextView detailOffers3;
	/** the TextView with the the no offers text */
	private TextView detailNoOffersText;

	private LinearLayout containerLanguagesDetail;
	
	/** the RelativeLayout of the language Arabisch */
	private RelativeLayout detailLanguagesContainerArabisch;
	/** the RelativeLayout of the language Bulgarisch */
	private RelativeLayout detailLanguagesContainerBulgarisch;
	/** the RelativeLayout of the language Englisch */
	private RelativeLayout detailLanguagesContainerEnglisch;
	/** the RelativeLayout of the language Französisch */
	private RelativeLayout detailLanguagesContainerFrance;
	/** the RelativeLayout of the language Griechisch */
	private RelativeLayout detailLanguagesContainerGriechisch;
	/** the RelativeLayout of the language Italienisch */
	private RelativeLayout detailLanguagesContainerItalienisch;
	/** the RelativeLayout of the language Kroatisch */
	private RelativeLayout detailLanguagesContainerKroatisch;
	/** the RelativeLayout of the language Polnisch */
	private RelativeLayout detailLanguagesContainerPolnisch;
	/** the RelativeLayout of the language Portugiesisch */
	private RelativeLayout detailLanguagesContainerPortugiesisch;
	/** the RelativeLayout of the language Rumänisch */
	private RelativeLayout detailLanguagesContainerRumaenisch;
	/** the RelativeLayout of the language Russisch */
	private RelativeLayout detailLanguagesContainerRussia;
	/** the RelativeLayout of the language Spanisch */
	private RelativeLayout detailLanguagesContainerSpanisch;
	/** the RelativeLayout of the language Tschechisch */
	private RelativeLayout detailLanguagesContainerTschechisch;
	/** the RelativeLayout of the language Türkisch */
	private RelativeLayout detailLanguagesContainerTurkey;
	/** the RelativeLayout of the language Ungarisch */
	private RelativeLayout detailLanguagesContainerUngarisch;
	/** the RelativeLayout of the language Persisch */
	private RelativeLayout detailLanguagesContainerPersisch;
	/** the RelativeLayout of the language Serbisch */
	private RelativeLayout detailLanguagesContainerSerbisch;
	/** the RelativeLayout of the language Slowenisch */
	private RelativeLayout detailLanguagesContainerSlowenisch;
	/** the RelativeLayout of the language Slowakisch */
	private RelativeLayout detailLanguagesContainerSlowakisch;
	/** the RelativeLayout of the language Albanisch */
	private RelativeLayout detailLanguagesContainerAlbanisch;
	/** the RelativeLayout of the language Dänisch */
	private RelativeLayout detailLanguagesContainerDaenisch;
	/** the RelativeLayout of the language Niederländisch */
	private RelativeLayout detailLanguagesContainerNiederlaendisch;

	/** the RelativeLayout for the failure */
	private RelativeLayout detailFailureContainer;
	/** the TextView for the failure */
	private TextView detailFailureText;
	/** the ImageView for the failure */
	private ImageView detailFailureButton;
	
	/** the RelativeLayout for the impressum */
	private RelativeLayout detailImpressumContainer;
	/** the TextView for the impressum */
	private TextView detailImpressumText;
	/** the ImageView for the impressum */
	private ImageView detailImpressumButton;
	
	/** the HttpClient for all Http-requests the class needs */
	private HttpClient actualHttpClient;
	
	/**
	 * Overwritten in setHeightOfOfferAndLanguages before it is ever read.
	 */
	private int maxHeightOfferLanguage = 200;
	
	/** the GestureDetector for seeing some Gestures */
	private GestureDetector myGesture;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_surgery_detail);
		
		// set gesture detector
		RelativeLayout gestureZone = (RelativeLayout) findViewById(R.id.detail_layout);
		myGesture = new GestureDetector(this, new MyOnGestureListener(this));
		gestureZone.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return myGesture.onTouchEvent(event);
			}
		});
		// A clickable layout accepts the down event even when the detector returns false, so the
		// following move and up events still reach the touch listener.
		gestureZone.setClickable(true);
		
		// set back-button
		RelativeLayout header_small_back_btn = (RelativeLayout) findViewById(R.id.header_small_back_btn);
		header_small_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// lastActivity 2, 1 and 0 lead back to history, map search and search in that
				// order.
				Intent intent = null;
				if (StartActivity.lastActivity == Constants.HISTORY_ACTIVITY) {
					intent = new Intent(getApplicationContext(), HistoryActivity.class);
				} else if (StartActivity.lastActivity == Constants.MAP_SEARCH_ACTIVITY) {
					intent = new Intent(getApplicationContext(), MapSearchActivity.class);
				} else if (StartActivity.lastActivity == Constants.FLING_SEARCH_ACTIVITY) {
					intent = new Intent(getApplicationContext(), SearchActivity.class);
				}		
				startActivity(intent);
			}
		});
		
		detailPracticeNameContainer = (RelativeLayout) findViewById(R.id.detailPracticeNameContainer);
		
		detailPracticeName = (TextView) findViewById(R.id.detailPracticeName);
		detailGroupPractice = (TextView) findViewById(R.id.detailGroupPractice);
		detailMapButton = (ImageView) findViewById(R.id.detailMapButton);
		
		detailAllNameContainerLine1 = (LinearLayout) findViewById(R.id.detailAllNameContainerLine1);
		detailName1Container = (LinearLayout) findViewById(R.id.detailName1Container);
		detailName1 = (TextView) findViewById(R.id.detailName1);
		detailNoPracticeNameMapButton = (ImageView) findViewById(R.id.detailNoPracticeNameMapButton);
		
		detailName2Container = (LinearLayout) findViewById(R.id.detailName2Container);
		detailName2 = (TextView) findViewById(R.id.detailName2);
		detailNoPracticeAndChiefNameMapButton = (ImageView) findViewById(R.id.detailNoPracticeAndChiefNameMapButton);
		
		detailAllNameContainerLine2 = (LinearLayout) findViewById(R.id.detailAllNameContainerLine2);
		detailName3Container = (RelativeLayout) findViewById(R.id.detailName3Container);
		detailName3 = (TextView) findViewById(R.id.detailName3);
		detailName4Container = (RelativeLayout) findViewById(R.id.detailName4Container);
		detailName4 = (TextView) findViewById(R.id.detailName4);
		
		detailAllNameContainerLine3 = (LinearLayout) findViewById(R.id.detailAllNameContainerLine3);
		detailName5Container = (RelativeLayout) findViewById(R.id.detailName5Container);
		detailName5 = (TextView) findViewById(R.id.detailName5);
		
		detailAddressContainer = (RelativeLayout) findViewById(R.id.detailAddressContainer);
		detailStreet = (TextView) findViewById(R.id.detailStreet);
		detailCity = (TextView) findViewById(R.id.detailCity);
		detailRouteButton = (ImageView) findViewById(R.id.detailRouteButton);
		
		detailPhoneContainer = (RelativeLayout) findViewById(R.id.detailPhoneContainer);
		detailPhone = (TextView) findViewById(R.id.detailPhone);
		detailCallButton = (ImageView) findViewById(R.id.detailCallButton);
		
		detailContactsContainer = (RelativeLayout) findViewById(R.id.detailContactsContainer);
		detailContactsButton = (ImageView) findViewById(R.id.detailContactsButton);
		
		detailMobileContainer = (RelativeLayout) findViewById(R.id.detailMobileContainer);
		detailMobile = (TextView) findViewById(R.id.detailMobile);
		detailMobileCallButton = (ImageView) findViewById(R.id.detailMobileCallButton);
		
		detailEmailContainer = (RelativeLayout) findViewById(R.id.detailEMailContainer);
		detailEMail = (TextView) findViewById(R.id.detailEMail);
		
		detailHomepageContainer = (RelativeLayout) findViewById(R.id.detailHomepageContainer);
		detailHomepage = (TextView) findViewById(R.id.detailHomepage);

		detailDisciplines = (TextView) findViewById(R.id.detailDisciplines);
		
		detailFocusesContainer = (RelativeLayout) findViewById(R.id.detailFocusesContainer);
		detailFocuses = (TextView) findViewById(R.id.detailFocuses);
		
		containerOffersDetail= (LinearLayout) findViewById(R.id.containerOffersDetail);
		detailNoOfferIcon = (ImageView) findViewById(R.id.detailNoOfferIcon);
		angstpatientIconDetail = (ImageView) findViewById(R.id.angspatientIconDetail);
		hausbesucheIconDetail = (ImageView) findViewById(R.id.hausbesucheIconDetail);
		barrierefreiIconDetail = (ImageView) findViewById(R.id.barrierefreiIconDetail);
		detailNoOffersText = (TextView) findViewById(R.id.detailNoOffersText);
		detailOffers1 = (TextView) findViewById(R.id.detailOffers1);
		detailOffers2 = (TextView) findViewById(R.id.detailOffers2);
		detailOffers3 = (TextView) findViewById(R.id.detailOffers3);
		
		containerLanguagesDetail = (LinearLayout) findViewById(R.id.containerLanguagesDetail);
		detailLanguagesContainerArabisch = (RelativeLayout) findViewById(R.id.detailLanguagesContainerArabisch);
		detailLanguagesContainerBulgarisch = (RelativeLayout) findViewById(R.id.detailLanguagesContainerBulgarisch);
		detailLanguagesContainerEnglisch = (RelativeLayout) findViewById(R.id.detailLanguagesContainerEnglisch);
		detailLanguagesContainerFrance = (RelativeLayout) findViewById(R.id.detailLanguagesContainerFrance);
		detailLanguagesContainerGriechisch = (RelativeLayout) findViewById(R.id.detailLanguagesContainerGriechisch);
		detailLanguagesContainerItalienisch = (RelativeLayout) findViewById(R.id.detailLanguagesContainerItalienisch);
		detailLanguagesContainerKroatisch = (RelativeLayout) findViewById(R.id.detailLanguagesContainerKroatisch);
		detailLanguagesContainerPolnisch = (RelativeLayout) findViewById(R.id.detailLanguagesContainerPolnisch);
		detailLanguagesContainerPortugiesisch = (RelativeLayout) findViewById(R.id.detailLanguagesContainerPortugiesisch);
		detailLanguagesContainerRumaenisch = (RelativeLayout) findViewById(R.id.detailLanguagesContainerRumaenisch);
		detailLanguagesContainerRussia = (RelativeLayout) findViewById(R.id.detailLanguagesContainerRussia);
		detailLanguagesContainerSpanisch = (RelativeLayout) findViewById(R.id.detailLanguagesContainerSpanisch);
		detailLanguagesContainerTschechisch = (RelativeLayout) findViewById(R.id.detailLanguagesContainerTschechisch);
		detailLanguagesContainerTurkey = (RelativeLayout) findViewById(R.id.detailLanguagesContainerTurkey);
		detailLanguagesContainerUngarisch = (RelativeLayout) findViewById(R.id.detailLanguagesContainerUngarisch);
		detailLanguagesContainerPersisch = (RelativeLayout) findViewById(R.id.detailLanguagesContainerPersisch);
		detailLanguagesContainerSerbisch = (RelativeLayout) findViewById(R.id.detailLanguagesContainerSerbisch);
		detailLanguagesContainerSlowenisch = (RelativeLayout) findViewById(R.id.detailLanguagesContainerSlowenisch);
		detailLanguagesContainerSlowakisch = (RelativeLayout) findViewById(R.id.detailLanguagesContainerSlowakisch);
		detailLanguagesContainerAlbanisch = (RelativeLayout) findViewById(R.id.detailLanguagesContainerAlbanisch);
		detailLanguagesContainerDaenisch = (RelativeLayout) findViewById(R.id.detailLanguagesContainerDaenisch);
		detailLanguagesContainerNiederlaendisch = (RelativeLayout) findViewById(R.id.detailLanguagesContainerNiederlaendisch);
		
		detailFailureContainer = (RelativeLayout) findViewById(R.id.detailFailureContainer);
		detailFailureText = (TextView) findViewById(R.id.detailFailureText);
		detailFailureButton = (ImageView) findViewById(R.id.detailFailureButton);

		detailImpressumContainer = (RelativeLayout) findViewById(R.id.detailImpressumsContainer);
		detailImpressumText = (TextView) findViewById(R.id.detailImpressumsText);
		detailImpressumButton = (ImageView) findViewById(R.id.detailImpressumsButton);
		
		super.setBottomBar();
		setOnClickListener();
		
		Intent intent = getIntent();
		// -1 means no position was passed, and then nothing below is filled. "activity" picks the
		// source list: 0 search results, 1 map search, 2 history, the same mapping the back button
		// uses.
		int pos = intent.getIntExtra("position", -1);
		int activity = intent.getIntExtra("activity", -1);
		if (pos != -1) {
			if (activity == Constants.FLING_SEARCH_ACTIVITY && StartActivity.surgeries.size() >= pos - 1) {
				selectedSurgery = StartActivity.surgeries.get(pos);
			} else if (activity == Constants.MAP_SEARCH_ACTIVITY && MapSearchActivity.addedSurgeries.size() >= pos - 1) {
				selectedSurgery = MapSearchActivity.addedSurgeries.get(pos);
			} else if (activity == Constants.HISTORY_ACTIVITY && StartActivity.historySurgeries.size() >= pos - 1) {
				selectedSurgery = StartActivity.historySurgeries.get(pos);
			}
			Log.d(LOG_TAG, "id: " + selectedSurgery.getId());
			
			// Entries opened from the history itself (2) are not added again, so the history file
			// is rewritten only for surgeries opened from search or map.
			if (activity != Constants.HISTORY_ACTIVITY) {
				StartActivity.addSurgeryToHistory(selectedSurgery);
				// save actual history in file
				saveHistoryToFile();
			}
			
			// These setters use only fields that are already known from the list. Names 2 to 5,
			// mobile, email, homepage and languages are filled only by LoadingDataTask, so they
			// are shown later, in onPostExecute.
			setNameAndDisciplines();
			setAddress();
			setPhone();
			setFocuses();
			setOffers();
			
			// Impressum setzen
			setImpressum();
			
			// load data from web in background
			new LoadingDataTask().execute();
		}
	}
	
//---------Start---Impressum-----------------------------
	private void setImpressum() {
		
		String imPrint = getSelectedSurgery().getImPrint();
		
		// org.json returns the text "null" for a JSON null, so that string is treated like a
		// missing imprint. This runs twice: once with the list data, and again after the task has
		// set the imprint.
		if (imPrint == null || imPrint.isEmpty() || "null".equals(imPrint)) {
			detailImpressumContainer.setVisibility(View.GONE);
			System.out.println("Ein Impressum ist nicht vorhanden");
		} else {
			
			detailImpressumContainer.setVisibility(View.VISIBLE);
			System.out.println("Ein Impressum ist vorhanden");
		}
		
		
	}
	
//---------Ende---Impressum--------------------------------
	
	private void saveHistoryToFile() {

		// Only the ids are written, in history order, as a serialized ArrayList<Integer> in the
		// private file "historyKZBV". An empty history writes nothing, so an existing file stays
		// as it is.
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (Surgery surg : StartActivity.historySurgeries) {
			list.add(surg.getId());
		}
		
		if (list.size() > 0) {

		   try {
			FileOutputStream fos = openFileOutput(Constants.HISTORY_FILENAME, Context.MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(list);
			out.close();
		   } catch (IOException e) {
				Log.e(LOG_TAG, "IO Exception save History: " + e.getMessage());
			}
		}
		
	}
	
	/*
	 * set all needed onclicklistener
	 */
	private void setOnClickListener() {
		
		// One listener instance is shared by a container and its child views, so a tap anywhere on
		// the row does the same thing.
		NameOnClickListener nameOnClickListener = new NameOnClickListener();
		detailPracticeNameContainer.setOnClickListener(nameOnClickListener);
		detailPracticeName.setOnClickListener(nameOnClickListener);
		detailGroupPractice.setOnClickListener(nameOnClickListener);
		detailMapButton.setOnClickListener(nameOnClickListener);
		
		AddressOnClickListener addressOnClickListener = new AddressOnClickListener();
		detailAddressContainer.setOnClickListener(addressOnClickListener);
		detailStreet.setOnClickListener(addressOnClickListener);
		detailCity.setOnClickListener(addressOnClickListener);
		detailRouteButton.setOnClickListener(addressOnClickListener);
		
		PhoneOnClickListener phoneOnClickListener = new PhoneOnClickListener();
		detailPhoneContainer.setOnClickListener(phoneOnClickListener);
		detailPhone.setOnClickListener(phoneOnClickListener);
		detailCallButton.setOnClickListener(phoneOnClickListener);
		
		MobileOnClickListener mobileOnClickListener = new MobileOnClickListener();
		detailMobileContainer.setOnClickListener(mobileOnClickListener);
		detailMobile.setOnClickListener(mobileOnClickListener);
		detailMobileCallButton.setOnClickListener(mobileOnClickListener);
		
		ContactOnClickListener contactOnClickListener = new ContactOnClickListener();
		detailContactsContainer.setOnClickListener(contactOnClickListener);
		detailContactsButton.setOnClickListener(contactOnClickListener);
		
		EmailOnClickListener emailOnClickListener = new EmailOnClickListener();
		detailEmailContainer.setOnClickListener(emailOnClickListener);
		detailEMail.setOnClickListener(emailOnClickListener);
		
		HomepageOnClickListener homepageOnClickListener = new HomepageOnClickListener();
		detailHomepageContainer.setOnClickListener(homepageOnClickListener);
		detailHomepage.setOnClickListener(homepageOnClickListener);
		
		FailureOnClickListener failureOnClickListener = new FailureOnClickListener();
		detailFailureContainer.setOnClickListener(failureOnClickListener);
		detailFailureText.setOnClickListener(failureOnClickListener);
		detailFailureButton.setOnClickListener(failureOnClickListener);
		
		ImpressumOnClickListener impressumOnClickListener = new ImpressumOnClickListener();
		detailImpressumContainer.setOnClickListener(impressumOnClickListener);
		detailImpressumText.setOnClickListener(impressumOnClickListener);
		detailImpressumButton.setOnClickListener(impressumOnClickListener);
	}

	/**
	 * sets the names and disciplines of the curritent selected surgery
	 */
	private void setNameAndDisciplines() {

		String name;
		String practice_name = selectedSurgery.getPracticeName();
		// practice name and the chief fields must not be null, since equals is called on them.
		// With no practice name, the map button and click handler move to the first name row.
		if (practice_name.equals("")) {
			detailPracticeNameContainer.setVisibility(View.GONE);
			// if no group-practice-name available, map button of the practice-name is on the first position of the names
			NameOnClickListener nameOnClickListener = new NameOnClickListener();
			detailName1Container.setOnClickListener(nameOnClickListener);
			detailName1.setOnClickListener(nameOnClickListener);
			detailNoPracticeNameMapButton.setVisibility(View.VISIBLE);
			detailNoPracticeNameMapButton.setOnClickListener(nameOnClickListener);
		} else {
			detailPracticeName.setText(practice_name);
		}
		
		// Title, first and last name joined by spaces, e.g. "Dr." "X" "Y" gives "Dr. X Y". A title
		// with an empty first name still yields two spaces.
		name = "";
		if (!selectedSurgery.getChiefTitle().equals("")) {
			name = selectedSurgery.getChiefTitle() + " " + selectedSurgery.getChiefFirstName() + " " + selectedSurgery.getChiefLastName();
		} else if (!selectedSurgery.getChiefFirstName().equals("")) {
			name =  selectedSurgery.getChiefFirstName() + " " + selectedSurgery.getChiefLastName();
		} else if (!selectedSurgery.getChiefLastName().equals("")) {
			name = selectedSurgery.getChiefLastName();
		}
		if (name.equals("")) {
			// dentist has no name; name-linear-layout disappear
			detailName1Container.setVisibility(View.GONE);
		} else {
			detailName1.setText(name);
		}
		
		// set disciplins
		Boolean[] hasDiscipline = selectedSurgery.getDisciplines();
		String disciplines = "";
		for (int i = 0; i < hasDiscipline.length; i++) {
			if (hasDiscipline[i]) {
				if (!disciplines.equals("")) {
					disciplines += ", " + Constants.DISCIPLINES[i];
				} else {
					disciplines += Constants.DISCIPLINES[i];
				}
			}
		}
		detailDisciplines.setText(disciplines);
	}

	/**
	 * sets the names of all dentists of the curritent selected surgery
	 */
	private void setNames() {
		String name1 = "";
		String name2 = "";
		String name3 = "";
		String name4 = "";
		String name5 = "";
		if (!selectedSurgery.getChiefTitle().equals("")) {
			name1 = selectedSurgery.getChiefTitle() + " " + selectedSurgery.getChiefFirstName()  + " " + selectedSurgery.getChiefLastName();
		} else if (!selectedSurgery.getChiefFirstName().equals("")) {
			name1 = selectedSurgery.getChiefFirstName() + " " + selectedSurgery.getChiefLastName();
		} else if (!selectedSurgery.getChiefLastName().equals("")){
			name1 = selectedSurgery.getChiefLastName();
		}
		// Names 2 to 5 are built only when their title is non-empty; a dentist without a title is
		// not shown here.
		if (!selectedSurgery.getTitleTwo().equals("")) {
			name2 = selectedSurgery.getTitleTwo() + " " + selectedSurgery.getFirstnameTwo() + " " + selectedSurgery.getLastnameTwo();
		}
		if (!selectedSurgery.getTitlethree().equals("")) {
			name3 = selectedSurgery.getTitlethree() + " " + selectedSurgery.getFirstnamethree() + " " + selectedSurgery.getLastnamethree();
		}
		if (!selectedSurgery.getTitlefour().equals("")) {
			name4 = selectedSurgery.getTitlefour() + " " + selectedSurgery.getFirstnamefour() + " " + selectedSurgery.getLastnamefour();				
		}
		if (!selectedSurgery.getTitlefive().equals("")) {
			name5 = selectedSurgery.getTitlefive() + " " + selectedSurgery.getFirstnamefive() + " " + selectedSurgery.getLastnamefive();
		}

		if (name1.equals("") && name2.equals("")) {
			// no name available; name-linear-layout disappear
			detailAllNameContainerLine1.setVisibility(View.INVISIBLE);
		} else {
			// The group-practice label is shown only when both the first and the second name
			// exist.
			if (!name1.equals("") && !name2.equals("")) {
				detailGroupPractice.setVisibility(View.VISIBLE);
			}
			if (!name2.equals("")) {
				// if no group-practice-name available, map button of the practice-name is on the first position of the names
				if (selectedSurgery.getPracticeName().equals("")) {
					NameOnClickListener nameOnClickListener = new NameOnClickListener();
					detailName2Container.setOnClickListener(nameOnClickListener);
					detailNoPracticeAndChiefNameMapButton.setVisibility(View.VISIBLE);
					detailNoPracticeAndChiefNameMapButton.setOnClickListener(nameOnClickListener);
				}
				detailName2Container.setVisibility(View.VISIBLE);
				detailName2.setText(name2);
			}
		}

		if (!name3.equals("")) {
			detailAllNameContainerLine2.setVisibility(View.VISIBLE);
			detailName3.setText(name3);
		}
		if (!name4.equals("")) {
			// Only when names 3 and 4 are both present, name 3 gets a 10 dp right margin. These new
			// params replace the ones from the layout file entirely.
			if (!name3.equals("")) {
				// set margin-right for detailName3Container
				Helper helper = new Helper(getResources());
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 0, helper.dipToPixel(10), 0);
				detailName3Container.setLayoutParams(lp);
			}
			detailName4Container.setVisibility(View.VISIBLE);
			detailName4.setText(name4);
		}

		if (!name5.equals("")) {
			detailAllNameContainerLine3.setVisibility(View.VISIBLE);
			detailName5.setText(name5);
		}
	}
	
	/**
	 * set the address
	 */
	private void setAddress() {
		detailStreet.setText(selectedSurgery.getStreet() + " " + selectedSurgery.getStreetNumber());
		detailCity.setText(selectedSurgery.getPostcode() + " " + selectedSurgery.getCity());
	}
	
	/**
	 * set the phone
	 */
	private void setPhone() {
		detailPhone.setText(selectedSurgery.getPhone());
	}
	
	/**
	 * set the mobile
	 */
	private void setMobile() {
		String mobile = selectedSurgery.getMobile();
		// The trim keeps whitespace-only values hidden, as for email and homepage; otherwise the
		// container keeps the visibility given by the layout.
		if (!mobile.trim().equals("")) {
			detailMobileContainer.setVisibility(View.VISIBLE);
			detailMobile.setText("Mobil: " + mobile);
		}
	}
	
	/**
	 * set the Email-Address
	 */
	private void setEmail() {
		String actual_email = selectedSurgery.getEmail();
		if (!actual_email.trim().equals("")) {
			detailEmailContainer.setVisibility(View.VISIBLE);
			detailEMail.setText(actual_email);
		}
	}
	
	/**
	 * set the homepage of the surgery
	 */
	private void setHomepage() {
		String actual_homepage = selectedSurgery.getWebsite();
		if (!actual_homepage.trim().equals("")) {
			detailHomepageContainer.setVisibility(View.VISIBLE);
			detailHomepage.setText(actual_homepage);
		}
	}

	/**
	 * set all focuses of the surgery 
	 */
	private void setFocuses() {
		Boolean[] hasFocus = selectedSurgery.getFocuses();
		String focuses = "";
		// check all focuses
		for (int i = 0; i < hasFocus.length; i++) {
			if (hasFocus[i]) {
				if (!focuses.equals("")) {
					focuses += ", ";
				}
				focuses += Constants.FOCUSES[i];
			}
		}
		
		if (focuses.trim().equals("")) {
			detailFocusesContainer.setVisibility(View.GONE);
		} else {
			detailFocuses.setText(focuses);
		}
	}
	
	/**
	 * show all offers of the surgery
	 */
	private void setOffers() {
		boolean hasNoOffer = true;
		
		// check all offers
		Boolean[] hasOffer = selectedSurgery.getOffers();
		// Needs at least three flags. Index 0, 1 and 2 map to the three fixed icon and text pairs;
		// if none is set, the no-offer icon and text are shown instead.
		if (hasOffer[0]) {
			angstpatientIconDetail.setVisibility(View.VISIBLE);
			detailOffers1.setVisibility(View.VISIBLE);
			hasNoOffer = false;
		}
		
		if (hasOffer[1]) {
			hausbesucheIconDetail.setVisibility(View.VISIBLE);
			detailOffers2.setVisibility(View.VISIBLE);
			hasNoOffer = false;
		}
		
		if (hasOffer[2]) {
			barrierefreiIconDetail.setVisibility(View.VISIBLE);
			detailOffers3.setVisibility(View.VISIBLE);
			hasNoOffer = false;
		}
		
		if (hasNoOffer) {
			// set background to show no offer available
			detailNoOfferIcon.setVisibility(View.VISIBLE);
			detailNoOffersText.setVisibility(View.VISIBLE);
		}
	}
		
	/**
	 * shows all languages the surgery offer
	 */
	private void setLanguages() {
		String[] languages = selectedSurgery.getLanguages();
		
		System.out.print("-------------------");
		System.out.print(languages.length);
		System.out.print("-------------------");		
		
		if (languages != null && languages.length > 0) {
			// check every language if this language will display or not
			for (String lang : languages) {
				Log.d(LOG_TAG, "lang: " + lang);
				// Entries must equal a Constants.LANGUAGES value exactly, and index i must stay
				// paired with the container written here. null entries and unknown names are
				// skipped, and a repeated name just sets the same visibility again.
				if (lang != null) {
					if (lang.equals(Constants.LANGUAGES[0])) {
						detailLanguagesContainerArabisch.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[1])) {
						detailLanguagesContainerBulgarisch.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[2])) {
						detailLanguagesContainerEnglisch.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[3])) {
						detailLanguagesContainerFrance.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[4])) {
						detailLanguagesContainerGriechisch.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[5])) {
						detailLanguagesContainerItalienisch.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[6])) {
						detailLanguagesContainerKroatisch.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[7])) {
						detailLanguagesContainerPolnisch.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[8])) {
						detailLanguagesContainerPortugiesisch.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[9])) {
						detailLanguagesContainerRumaenisch.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[10])) {
						detailLanguagesContainerRussia.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[11])) {
						detailLanguagesContainerSpanisch.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[12])) {
						detailLanguagesContainerTschechisch.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[13])) {
						detailLanguagesContainerTurkey.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[14])) {
						detailLanguagesContainerUngarisch.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[15])) {
						detailLanguagesContainerPersisch.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[16])) {
						detailLanguagesContainerSerbisch.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[17])) {
						detailLanguagesContainerSlowenisch.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[18])) {
						detailLanguagesContainerSlowakisch.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[19])) {
						detailLanguagesContainerAlbanisch.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[20])) {
						detailLanguagesContainerDaenisch.setVisibility(View.VISIBLE);
					} else if (lang.equals(Constants.LANGUAGES[21])) {
						detailLanguagesContainerNiederlaendisch.setVisibility(View.VISIBLE);
					} 
				}
			}
		}
	}
	
	/**
	 * Every event first goes to the views as usual, and the gesture detector sees it afterwards.
	 * Swipes are therefore recognized even when a child view has consumed the touch, and the
	 * return value comes from the detector.
	 */
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev){
          
       // dispatch the event normally and pass it on to the gesture detector
       super.dispatchTouchEvent(ev);
       return myGesture.onTouchEvent(ev);
       
    }
	
	
	/**
	 * @return the actually selected surgery
	 */
	public Surgery getSelectedSurgery() {
		return selectedSurgery;
	}
	
	/**
	 * class for an asynchron loading of the surgery-data
	 */
	private class LoadingDataTask extends AsyncTask<Void, Void, Void> {
		
		/** the progress dialog */
		Dialog progress;

		/** whether a 403 has already made the client log in again */
		boolean loggedInAgain = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown on the UI thread before the request starts; onPostExecute dismisses it after
			// the loaded fields are displayed.
			progress = ProgressDialog.show(SurgeryDetailActivity.this, getString(R.string.loading_header), getString(R.string.loading_content));
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// login to http-API
			actualHttpClient = HttpAPIMethods.login();
			// get actual surgery for this dentists
			JSONObject selectedSurgery_json = getSurgery(SurgeryDetailActivity.this.selectedSurgery.getId());
			
			// A null object means no HttpClient was available; the surgery then keeps its list
			// values. A missing key stops the block at that setter, and setters that ran before it
			// stay applied.
			if (selectedSurgery_json != null) {
				try {
					selectedSurgery.setTitleTwo(selectedSurgery_json.getString("title_two"));
					selectedSurgery.setFirstnameTwo(selectedSurgery_json.getString("firstname_two"));
					selectedSurgery.setLastNameTwo(selectedSurgery_json.getString("lastname_two"));
					selectedSurgery.setTitlethree(selectedSurgery_json.getString("title_three"));
					selectedSurgery.setFirstnamethree(selectedSurgery_json.getString("firstname_three"));
					selectedSurgery.setLastNamethree(selectedSurgery_json.getString("lastname_three"));
					selectedSurgery.setTitlefour(selectedSurgery_json.getString("title_four"));
					selectedSurgery.setFirstnamefour(selectedSurgery_json.getString("firstname_four"));
					selectedSurgery.setLastNamefour(selectedSurgery_json.getString("lastname_four"));
					selectedSurgery.setTitlefive(selectedSurgery_json.getString("title_five"));
					selectedSurgery.setFirstnamefive(selectedSurgery_json.getString("firstname_five"));
					selectedSurgery.setLastNamefive(selectedSurgery_json.getString("lastname_five"));

					selectedSurgery.setFax(selectedSurgery_json.getString("fax"));
					selectedSurgery.setMobile(selectedSurgery_json.getString("mobile"));
					selectedSurgery.setEmail(selectedSurgery_json.getString("email"));
					selectedSurgery.setWebsite(selectedSurgery_json.getString("website"));
					
					// set Services
					selectedSurgery.setService(selectedSurgery_json.getString("service"));
					selectedSurgery.setServiceEmail(selectedSurgery_json.getString("service_email"));
					// Impressum
					selectedSurgery.setImprint(selectedSurgery_json.getString("imprint"));
					
					// set languages
					String[] languages = selectedSurgery_json.getString("language").split(Constants.SEPARATOR_LANGUAGES);
					List<String> result = new LinkedList<String>();
					for(String lang : languages) {
						if (!lang.trim().equals("")) {
							result.add(lang);
						}
					}
					result.toArray(languages);
					selectedSurgery.setLanguages(languages);
					
					// Region-Code
					selectedSurgery.setRegionCode(selectedSurgery_json.getString("region_code"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// logout of http-api
    		HttpAPIMethods.logout(actualHttpClient);
    		return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// display new additional data
			setNames();
			setMobile();
			setEmail();
			setHomepage();
			setLanguages();
			
			setImpressum();
			
			// Must run after setLanguages and setNames, because the height is read in a posted
			// Runnable, after the next layout pass with the new visibilities.
			setHeightOfOfferAndLanguages();
			if (progress != null) {
				progress.dismiss();
			}
		}
		
		/**
		 * returns the surgery for a given surgery-id
		 * 
		 * @param id - the actual surgeryId
		 * @return the JSONObject with informations to the surgery, or null if no HttpClient is available
		 */
		private JSONObject getSurgery(final int id) {
			
			Log.d(LOG_TAG, "########################");
			Log.d(LOG_TAG, "Get Surgery started");
			
			JSONObject finalResult = null;

			// only if there is a actual HttpClient available try to send the request
			if (actualHttpClient != null) {
				// Sends the surgery id as a form field; the reply is a JSON array whose first
				// element describes the surgery.
				HttpPost postMethod = new HttpPost(Constants.URL_API_GET_DENTIST);
			
				// Preset to an empty object, not null, so a failed request still returns non-null.
				// doInBackground then throws JSONException on its first getString, which is
				// caught, and no field of the surgery is changed.
				finalResult = new JSONObject();
		
				try {
					// set parameters
					List<NameValuePair> getList = new ArrayList<NameValuePair>(2);
					getList.add(new BasicNameValuePair(Constants.API_ID_FIELD, id + ""));
					
					// set the POST-parameters to the post-method ...
					postMethod.setEntity(new UrlEncodedFormEntity(getList));
					
					// ... and execute it
					HttpResponse response = actualHttpClient.execute(postMethod);
	
						// check http-response-code
					int status_code = response.getStatusLine().getStatusCode();
					// On the first 403 the client logs in again and the whole request is repeated
					// by recursion, once. The finally block of each level aborts its own post only
					// after the inner call has returned.
					if (status_code == 403 && !loggedInAgain) {
						loggedInAgain = true;
						actualHttpClient = HttpAPIMethods.login();
						return getSurgery(id);
					} else {
						
						// get the response entity
						HttpEntity entity = response.getEntity();
	
						if (entity != null) {
							// get the inputstream and put the stream into a buffered reader
							InputStream instream = entity.getContent();
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(instream));
							
							// create a string builder, which accumulates the received characters
							StringBuilder sb = new StringBuilder();
								String line = null;
								while ((line = reader.readLine()) != null) {
									sb.append(line + "\n");
								}
								String result = sb.toString();
								// close the stream
								instream.close();
		
								// the response is a JSON-Array; the first object has the information
								JSONTokener tokener = new JSONTokener(result);
								JSONArray array = new JSONArray(tokener);
								// An empty array throws before this assignment, and the generic
								// catch then leaves the empty preset object. If only the imprint
								// print below throws, finalResult is already the array element and
								// is still returned.
								finalResult = array.getJSONObject(0);
								System.out.println("DAs ERgebnis von Dentist Impressum");
								System.out.println(finalResult.get("imprint")); 
								
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// abort the running post-method
					postMethod.abort();
				}
				
				Log.d(LOG_TAG, "Get Surgery end");
				Log.d(LOG_TAG, "########################");
			} else {
				// A Toast must be shown on the UI thread, and this method runs in doInBackground.
				SurgeryDetailActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SurgeryDetailActivity.this, R.string.detail_failure_api_not_available, Toast.LENGTH_SHORT).show();
					}
				});
			}

			return finalResult;
		}
	}
	
	private void setHeightOfOfferAndLanguages() {
		containerLanguagesDetail.post(new Runnable() {
			@Override
			public void run() {
				Log.d("SurgeryDetailActivity", "setHeightOfOfferAndLanguages: " + containerOffersDetail.getHeight() + " " + containerLanguagesDetail.getHeight());
				// Both boxes get the taller height: offers 120 px and languages 300 px gives 300
				// px for both. The initial 200 is always overwritten here before use.
				maxHeightOfferLanguage = Math.max(containerOffersDetail.getHeight(), containerLanguagesDetail.getHeight());
				Log.d("SurgeryDetailActivity.setHeightOfOfferAndLanguages()", ".new Runnable run: height: " + maxHeightOfferLanguage);
			
				containerLanguagesDetail.getLayoutParams().height = maxHeightOfferLanguage;
				containerOffersDetail.getLayoutParams().height = maxHeightOfferLanguage;
			
			
				containerLanguagesDetail.requestLayout();
				containerOffersDetail.requestLayout();
				
			}
		});
	}
	
	/**
	 * class for a onclicklistener for the name of the surgery
	 */
	private class NameOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Log.d(LOG_TAG, "show on map");
			
			try {
				PackageInfo info = getPackageManager().getPackageInfo("com.google.android.apps.maps", 0);
				// Only an exact versionName of "7.0.0" shows the failure dialog instead of the
				// map. If the Maps package is not installed, the exception is only printed and the
				// intent is sent anyway.
				if (info.versionName.equals("7.0.0")){
					// show failure maps dialog
					ShowFailureGoogleMapsDialog showFailureGoogleMapsDialog = new ShowFailureGoogleMapsDialog(SurgeryDetailActivity.this);
					showFailureGoogleMapsDialog.show(fragmentManager, "maps_failure");
					return;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			double latitude = selectedSurgery.getLocation().getLatitude();
			double longitude = selectedSurgery.getLocation().getLongitude();
			String label = selectedSurgery.getPracticeName();
			// Without a practice name the label is built from the chief fields as they are, so
			// empty parts leave extra spaces in it.
			if (label.equals("")) {
				label = selectedSurgery.getChiefTitle() + " " + selectedSurgery.getChiefFirstName() + " " + selectedSurgery.getChiefLastName();
			}
			
			 // Example: latitude 52.5, longitude 13.4, label "Praxis" gives
			 // "geo:52.5,13.4?q=52.5%2C13.4(Praxis)&z=14"; Uri.encode escapes the comma and spaces
			 // but leaves the parentheses.
			 String uriBegin = "geo:" + latitude + "," + longitude + "";
			 String query = latitude + "," + longitude + "(" + label + ")";
			 String encodedQuery = Uri.encode(query);
			 Log.d(LOG_TAG, "encodedQuery: " + encodedQuery);
			 String uriString = uriBegin + "?q=" + encodedQuery + "&z=14";
			 Log.d(LOG_TAG, "uriString: " + uriString);
			 Uri uri = Uri.parse(uriString);
			 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			 startActivity(intent);
		}
	}

	/**
	 * class for a onclicklistener for moving to the address of the surgery
	 */
	private class AddressOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Log.d(LOG_TAG, "route to address");
			
			// check if GoogleMaps in version 7.0.0 is installed
			try {
				PackageInfo info = getPackageManager().getPackageInfo("com.google.android.apps.maps", 0);
				if (info.versionName.equals("7.0.0")){
					// show failure maps dialog
					ShowFailureGoogleMapsDialog showFailureGoogleMapsDialog = new ShowFailureGoogleMapsDialog(SurgeryDetailActivity.this);
					showFailureGoogleMapsDialog.show(fragmentManager, "maps_failure");
					return;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// Without a known position saddr stays empty, and the Maps app then decides the start
			// point itself.
			String start = "";
			Position pos = new Position(SurgeryDetailActivity.this);
			if (pos.isPositionAvailable()) {
				start = pos.getLatitude() + "," + pos.getLongitude();
			}
			String end = selectedSurgery.getLocation().getLatitude() + "," + selectedSurgery.getLocation().getLongitude();
			
			final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="+start+"&daddr="+end));
			// The explicit class makes the route open in the Maps app rather than in a browser or
			// any other handler of the http URL.
			intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
			startActivity(intent);
		}
	}
	
	/**
	 * class for a onclicklistener for calling the phone-number
	 */
	private class PhoneOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Log.d(LOG_TAG, "call the number");
			// ACTION_CALL starts the call at once without the dialer step and needs the CALL_PHONE
			// permission.
			Intent callIntent = new Intent(Intent.ACTION_CALL); 
			callIntent.setData(Uri.parse("tel:" + selectedSurgery.getPhone()));
			startActivity(callIntent); 
		}
	}
	
	/**
	 * class for a onclicklistener for calling the mobile-number
	 */
	private class MobileOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Log.d(LOG_TAG, "call the  mobile-number");
			Intent callIntent = new Intent(Intent.ACTION_CALL); 
			callIntent.setData(Uri.parse("tel:" + selectedSurgery.getMobile()));
			startActivity(callIntent);
		}
	}

	/**
	 * class for a onclicklistener for adding the surgery to the contacts
	 */
	private class ContactOnClickListener implements View.OnClickListener {
		@SuppressLint("InlinedApi")
		@Override
		public void onClick(View v) {
			Log.d(LOG_TAG, "add to contacts");
			// The tel: URI is the lookup key, and EXTRA_FORCE_CREATE opens contact creation even
			// when the number is already saved. Without a practice name, the name is taken from
			// the text shown in the first name row.
			Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + selectedSurgery.getPhone()));
			intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, Phone.TYPE_WORK);
			if (!selectedSurgery.getPracticeName().equals("")) {
				intent.putExtra(ContactsContract.Intents.Insert.NAME, selectedSurgery.getPracticeName());
			} else {
				intent.putExtra(ContactsContract.Intents.Insert.NAME, detailName1.getText());
			}
			if (!selectedSurgery.getEmail().equals("")) {
				intent.putExtra(ContactsContract.Intents.Insert.EMAIL, selectedSurgery.getEmail());
			}
			startActivity(intent);
		}
	}

	/**
	 * class for a onclicklistener for sending an email-address
	 */
	private class EmailOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Log.d(LOG_TAG, "send an email");
		    final Intent i = new Intent(android.content.Intent.ACTION_SEND);
		    // The message/rfc822 type keeps the chooser to apps that can send mail.
		    i.setType("message/rfc822"); 
		    i.putExtra(Intent.EXTRA_EMAIL , new String[]{selectedSurgery.getEmail()});
		    startActivity(Intent.createChooser(i, "Select email application."));
		}
	}
	
	/**
	 * class for a onclicklistener for letting the user go to the homepage
	 */
	private class HomepageOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Log.d(LOG_TAG, "go to homepage");
			String url = selectedSurgery.getWebsite();
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
	}

	/**
	 * class for a onclicklistener for sending an error / failure
	 */
	private class FailureOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Log.d(LOG_TAG, "send failure");
			// show the failure dialog
			SendFailureDialog dialog = new SendFailureDialog(SurgeryDetailActivity.this);
			dialog.show(fragmentManager, "failure_dialog");
		}
	}
	
	
//-------------------------Start-Impressum-------------------------------------
	
	/**
	 * class for a onclicklistener for showing the impressum of the dentist
	 */
	private class ImpressumOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Log.d(LOG_TAG, "send failure");
			// show the impressum dialog
			ImpressumDialog dialog = new ImpressumDialog(SurgeryDetailActivity.this, getSelectedSurgery().getImPrint());
			dialog.show(fragmentManager, "impressum_dialog");
		}
	}
	
//-------------------------Ende-Impressum-------------------------------------	
}
