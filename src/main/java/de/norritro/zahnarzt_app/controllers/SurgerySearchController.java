/*
 * Resolves a search location and returns the surgeries around it, sorted by distance and then by
 * name. searchSurgeries picks its inputs from the calling activity's static fields, geocodes the
 * postcode and/or city with Geocoder when StartActivity reports internet, and otherwise, or when
 * geocoding finds nothing, looks the inputs up in the offline geo database. It then queries
 * surgeries inside a bounding box and stores them in StartActivity. The controller shares state
 * with StartActivity's static fields (location, cityInput, isDialogOpen) and with its own city and
 * postcode fields, which the offline lookup reads, so those must be set before it runs. A dialog
 * reports the user's choice through setGeoSearchModeFromDialog.
 */
package de.norritro.zahnarzt_app.controllers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import de.norritro.zahnarzt_app.Constants;
import de.norritro.zahnarzt_app.HistoryActivity;
import de.norritro.zahnarzt_app.MapSearchActivity;
import de.norritro.zahnarzt_app.SearchActivity;
import de.norritro.zahnarzt_app.StartActivity;
import de.norritro.zahnarzt_app.comparator.SurgeryComparator;
import de.norritro.zahnarzt_app.db.DatabaseHelper;
import de.norritro.zahnarzt_app.db.GeoDatabaseHelper;
import de.norritro.zahnarzt_app.dialogs.ChooseGeoSearchMode;
import de.norritro.zahnarzt_app.exceptions.SearchException;
import de.norritro.zahnarzt_app.helpers.Helper;
import de.norritro.zahnarzt_app.model.MyLocation;
import de.norritro.zahnarzt_app.model.Position;
import de.norritro.zahnarzt_app.model.Surgery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurgerySearchController {

	private final static String LOG_TAG = "KZBV Surgery Search Controller";
	
	private Context context;
	/**
	 * Search radius taken from the calling activity; passed both to the bounding box and to the
	 * database query.
	 */
	private int distance = 0;
	private String cityToSearch = "";
	private String plzToSearch = "";
	
	/**
	 * Mode chosen in the dialog when postcode and city geocode to different points.
	 */
	private int geo_search_mode;
	
	
	public SurgerySearchController(Context context){
		this.context = context;
		
	}
	
	public List<Surgery> searchSurgeries(MyLocation location) throws SearchException {
		
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		GeoDatabaseHelper geoDbHelper = new GeoDatabaseHelper(context);
		
		List<Surgery> surgeries;
		MyLocation actual_location;
		
	    try {
	    	// History searches return the stored history list without touching either database.
	    	if (context instanceof HistoryActivity){
	    		
	    		return StartActivity.historySurgeries;
	    		
	    	} else {
		 		
		 		// The database is created before it is opened for reading.
		 		dbHelper.createDatabase();
		 		dbHelper.getReadableDatabase();
		 		actual_location = new MyLocation();
		 		if (context instanceof SearchActivity) {
		 			distance = SearchActivity.distanceToSearch;
		 			cityToSearch = SearchActivity.cityToSearch;
		 			plzToSearch = SearchActivity.postcodeToSearch;
		 			if (StartActivity.internetAvailable) {
		 				
		 				cityToSearch = Helper.solveProblematicCoordinates(cityToSearch);
		 				
		 				// Both inputs given, with a five-character postcode: the postcode is
		 				// geocoded first and the city second as a check.
		 				if (!cityToSearch.equals("") && !plzToSearch.equals("") && plzToSearch.length() == 5) {
		 					Log.d(LOG_TAG, "search for City and Postcode");
							Geocoder geocoder;
					        List<Address> addresses;
							try {
								geocoder = new Geocoder(context);
								// Only the first match is requested.
								addresses = geocoder.getFromLocationName(plzToSearch+", Germany", 1);
								if(addresses.size() > 0) {
									double lat = addresses.get(0).getLatitude();
									double lon = addresses.get(0).getLongitude();
									Log.d(LOG_TAG, "lat: " + lat + " lon: " + lon + " search: " + plzToSearch +" "+ ", Germany");
									
									double lat_to_set = lat;
									double lon_to_set = lon;
									
									//second geocoding step for controlling
									
									geocoder = new Geocoder(context);
									addresses = geocoder.getFromLocationName(cityToSearch+", Germany", 1);
									if(addresses.size() > 0) {
										double lat2 = addresses.get(0).getLatitude();
										double lon2 = addresses.get(0).getLongitude();
										Log.d(LOG_TAG, "lat2: " + lat2 + " lon2: " + lon2 + " search: " + cityToSearch + ", Germany");
										
										// When the postcode and city geocode to different points,
										// the user chooses. Mode 0 takes the city point and clears
										// the postcode input. Mode 1 takes the postcode point and
										// clears the city input. Any other mode keeps the postcode
										// point, and so does a search on the UI thread, which
										// can't wait for a dialog it has to show.
										if ((lat != lat2 || lon != lon2) && Looper.myLooper() != Looper.getMainLooper()){
											
											DialogFragment chooseGeoSearchModeFragment = new ChooseGeoSearchMode(this);
											chooseGeoSearchModeFragment.show(((SearchActivity) context).getSupportFragmentManager(), "chooseGeoSearchMode");
											StartActivity.isDialogOpen = true;
											// Spins until setGeoSearchModeFromDialog clears the
											// flag, which also sets geo_search_mode.
											while (StartActivity.isDialogOpen){
												// wait until the dialog has reported the chosen search mode
											}
											if (geo_search_mode == Constants.GEO_SEARCH_MODE_CITY){
												lat_to_set = lat2;
												lon_to_set = lon2;
												((SearchActivity) context).clearPostcodeInput();
											} else if (geo_search_mode == Constants.GEO_SEARCH_MODE_POSTCODE){
												lat_to_set = lat;
												lon_to_set = lon;
												((SearchActivity) context).clearCityInput();
												
											}
										}
										
									} else {
										// No city match discards the postcode result too: the
										// IOException leads to the offline lookup.
										throw new IOException();
									}
									actual_location = new MyLocation(lat_to_set, lon_to_set);
									StartActivity.actual_location = actual_location;
									StartActivity.cityInput = true;
								} else {
									throw new IOException();
								}
				
								
							} catch (IOException ex) {
								// geocoding failed or found nothing. Offline solution (database)
								
								actual_location = getGeoLocationWithoutNetwork();
								// The offline lookup returns null when the database has no match,
								// and that null is stored here.
								StartActivity.actual_location = actual_location;
								StartActivity.cityInput = true;
								
								
							}
						} else if (!cityToSearch.equals("")) {
		 					Log.d(LOG_TAG, "search for city");
							Geocoder geocoder;
					        List<Address> addresses;
							try {
								geocoder = new Geocoder(context);
								addresses = geocoder.getFromLocationName(cityToSearch+", Germany", 1);
								if(addresses.size() > 0) {
									double lat = addresses.get(0).getLatitude();
									double lon = addresses.get(0).getLongitude();
									Log.d(LOG_TAG, "lat: " + lat + " lon: " + lon + " search: " + cityToSearch + ", Germany");
									
									actual_location = new MyLocation(lat, lon);
									StartActivity.actual_location = actual_location;
									StartActivity.cityInput = true;
								} else {
									throw new IOException();
								}
								
							} catch (IOException ex) {
								// geocoding failed or found nothing. Offline solution (database)
								
								actual_location = getGeoLocationWithoutNetwork();
								StartActivity.actual_location = actual_location;
								StartActivity.cityInput = true;
								
							}
							
						
						} else if (!plzToSearch.equals("") && plzToSearch.length() == 5) {
							Log.d(LOG_TAG, "search for Postcode");
							Geocoder geocoder;
					        List<Address> addresses;
							try {
								geocoder = new Geocoder(context);
								addresses = geocoder.getFromLocationName(plzToSearch+", Germany", 1);
								if(addresses.size() > 0) {
									double lat = addresses.get(0).getLatitude();
									double lon = addresses.get(0).getLongitude();
									Log.d(LOG_TAG, "lat: " + lat + " lon: " + lon + " search: " + plzToSearch + ", Germany");
									
									actual_location = new MyLocation(lat, lon);
									StartActivity.actual_location = actual_location;
									StartActivity.cityInput = true;
								} else {
									throw new IOException();
								}
								
							} catch (IOException ex) {
								// geocoding failed or found nothing. Offline solution (database)
								
								actual_location = getGeoLocationWithoutNetwork();
								StartActivity.actual_location = actual_location;
								StartActivity.cityInput = true;
								
							}
						
						} else {
							Log.d(LOG_TAG, "no search");
							// No usable input: the last GPS fix becomes the search location.
							StartActivity.actual_location = StartActivity.last_gps_loc;
							actual_location = StartActivity.actual_location;
							StartActivity.cityInput = false;
						}
					} else {
						// Offline path; the lookup itself updates StartActivity's location and
						// cityInput when it finds coordinates.
						actual_location = getGeoLocationWithoutNetwork();
					}
		 		} else if (context instanceof MapSearchActivity) {
		 			distance = MapSearchActivity.distanceToSearch;
					actual_location = MapSearchActivity.actual_location;
					StartActivity.cityInput = false;
			 	} else {
			 		// Any other caller is rejected before the database query.
			 		throw new SearchException("Started from wrong activity: " + context + "\n Must be SearchActivity, MapSearchActivity or HistoryActivity");
			 	}
		 		
		 		surgeries = new ArrayList<Surgery>();
		 		
		 		// With a null location the query is skipped and an empty list is sorted and
		 		// stored.
		 		if (actual_location != null) {
		 			Log.d(LOG_TAG, "distanceToSearch: " + distance + " lat: " + actual_location.getLatitude() + " long: " + actual_location.getLongitude());
		 			// The box spans the given distance around the location and narrows the
		 			// database query.
		 			double[] boundingBox = Position.getBoundingBox(actual_location.getLatitude(), actual_location.getLongitude(), distance);
		 			
		 			surgeries = dbHelper.getClosestSurgeriesFor(boundingBox, distance);
		 		}
		 		Collections.sort(surgeries, new SurgeryComparator());
		 		StartActivity.setNewSurgerieList(surgeries);
		 		
		 		dbHelper.close();
		 		geoDbHelper.close();
		 		
	    	}
		}catch(IOException ioe){
	        ioe.printStackTrace();
		}	
		// Returns StartActivity's list, not the local one; if the database step threw, it is
		// whatever that field held before.
		return StartActivity.surgeries;

	}
	
	private MyLocation getGeoLocationFromWebsite(String address){
		Log.d(LOG_TAG, "############################");
		Log.d(LOG_TAG, "Get GeoCoordinates from Website");
		Log.d(LOG_TAG, "############################");
		JSONObject locationInfo = Helper.getLocationInfo(address);
		MyLocation new_location;
		try {
			// Reads results[0].geometry.location from the response; any JSON error falls back to
			// the offline lookup.
			double new_lng = ((JSONArray)locationInfo.get("results")).getJSONObject(0)
			.getJSONObject("geometry").getJSONObject("location")
			.getDouble("lng");
			
			double new_lat = ((JSONArray)locationInfo.get("results")).getJSONObject(0)
			.getJSONObject("geometry").getJSONObject("location")
			.getDouble("lat");
			
			new_location = new MyLocation(new_lat, new_lng);
			
		} catch (JSONException e) {
			e.printStackTrace();
			new_location = getGeoLocationWithoutNetwork();
		}
		return new_location;
			
	}
	
	/**
	 * Called by the dialog; clearing isDialogOpen ends the wait loop in searchSurgeries.
	 */
	public void setGeoSearchModeFromDialog(int mode){
		geo_search_mode = mode;
		StartActivity.isDialogOpen = false;
	}
	
	/**
	 * Tries city with postcode, then city alone, then postcode alone, using the first input case
	 * that applies. A case with no match returns null. With neither input, StartActivity's current
	 * location is kept. If creating the database throws, an empty MyLocation is returned.
	 */
	private MyLocation getGeoLocationWithoutNetwork(){
		
		Log.d(LOG_TAG, "############################");
		Log.d(LOG_TAG, "Get GeoCoordinates from Database");
		Log.d(LOG_TAG, "############################");
		double[] coords;
		GeoDatabaseHelper geoDbHelper = new GeoDatabaseHelper(context);
		MyLocation actual_location = new MyLocation();
		try {
			geoDbHelper.createDatabase();
			geoDbHelper.getReadableDatabase();
			
			// Unlike the online path, the postcode length is not checked here.
			if (!cityToSearch.equals("") && !plzToSearch.equals("")){
				coords = geoDbHelper.getCoordinatesForCityAndPostcode(cityToSearch, plzToSearch);
				if (coords != null){
					actual_location = new MyLocation(coords[0], coords[1]);
					StartActivity.actual_location = actual_location;
					StartActivity.cityInput = true;
				} else {
					geoDbHelper.close();
					return null;
				}
					
			} else if (!cityToSearch.equals("")){
				
					coords = geoDbHelper.getCoordinatesForCity(cityToSearch);
					if (coords != null){
						actual_location = new MyLocation(coords[0], coords[1]);
						StartActivity.actual_location = actual_location;
						StartActivity.cityInput = true;
					} else {
						geoDbHelper.close();
						return null;
					}
				
			} else if (!plzToSearch.equals("")){
				
					coords = geoDbHelper.getCoordinatesForPostcode(plzToSearch);
					if (coords != null){
						actual_location = new MyLocation(coords[0], coords[1]);
						StartActivity.actual_location = actual_location;
						StartActivity.cityInput = true;
					} else {
						geoDbHelper.close();
						return null;
					}
				
				
			} else {
				actual_location = StartActivity.actual_location;
				StartActivity.cityInput = false;
			}
			geoDbHelper.close();
		} catch(IOException ioe){
			ioe.printStackTrace();
		}
		return actual_location;
	}
	
	
	/**
	 * Resolves a location for a five-character postcode and stores it in StartActivity, but the
	 * returned surgeries come from a postcode lookup alone, unaffected by that location. They are
	 * sorted and returned without being stored in StartActivity.
	 */
	public List<Surgery> searchSurgeriesForPostcode(String postcode) throws SearchException {
		
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		
		List<Surgery> surgeries;
		MyLocation actual_location;
		
		// The postcode comes from SearchActivity's static field; cityToSearch keeps any value an
		// earlier searchSurgeries call left, and the offline lookup prefers it.
		plzToSearch = SearchActivity.postcodeToSearch;
		actual_location = new MyLocation();
		if (plzToSearch.length() == 5){
			
			if (StartActivity.internetAvailable) {
				Geocoder geocoder;
		        List<Address> addresses;
				try {
					geocoder = new Geocoder(context);
					addresses = geocoder.getFromLocationName(plzToSearch+", Germany", 1);
					if(addresses.size() > 0) {
						double lat = addresses.get(0).getLatitude();
						double lon = addresses.get(0).getLongitude();
						Log.d(LOG_TAG, "lat: " + lat + " lon: " + lon + " search: " + plzToSearch + ", Germany");
						
						actual_location = new MyLocation(lat, lon);
						StartActivity.actual_location = actual_location;
						StartActivity.cityInput = true;
					} else {
						throw new IOException();
					}
	
					
				} catch (IOException ex) {
					// geocoding failed or found nothing. Offline solution (database)
					
					actual_location = getGeoLocationWithoutNetwork();
					StartActivity.actual_location = actual_location;
					StartActivity.cityInput = true;
					
				}
			} else {
				actual_location = getGeoLocationWithoutNetwork();
			}
		} else {
			// Other lengths skip geocoding and fall back to the last GPS fix.
			StartActivity.cityInput = false;
			StartActivity.actual_location = StartActivity.last_gps_loc;
			actual_location = StartActivity.actual_location;
		}
		
		surgeries = new ArrayList<Surgery>();
		surgeries = dbHelper.getSurgeriesForPostcode(plzToSearch);
		Collections.sort(surgeries, new SurgeryComparator());
		dbHelper.close();
		
		return surgeries;
	}
	
	
}
