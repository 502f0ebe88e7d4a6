package de.norritro.zahnarzt_app.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import de.norritro.zahnarzt_app.Constants;
import de.norritro.zahnarzt_app.SearchActivity;
import de.norritro.zahnarzt_app.StartActivity;
import de.norritro.zahnarzt_app.dialogs.ChooseGeoSearchMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Creates and handles the geo database (essential for geoCoding)
 * 
 */
public class GeoDatabaseHelper extends SQLiteOpenHelper{
	
	private static final String LOG_TAG = "KZBV GEO-DATABASE";
	
	private static final String DATABASE_NAME = "geo_full";
	private static String DB_PATH = "";
	private SQLiteDatabase myDataBase; 
 
	private final Context myContext;
	
	/** contains the chosen geo search mode (see ChooseGeoSearchMode dialog) */
	private int geoSearchMode;
 	
	/**
	 * Constructor
	 * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
	 * @param context
	 */
	public GeoDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
		this.myContext = context;
        // DB_PATH is static but always receives the same value, because DATABASE_NAME is a
        // constant; every instance therefore points at the same file.
        DB_PATH = this.myContext.getDatabasePath(DATABASE_NAME).getAbsolutePath();
	}	

  /**
   * Creates an empty database on the system and rewrites it with your own database.
   * */
  public void createDatabase() throws IOException{
 
  	// The asset copy runs only when the file cannot be opened read-only, so an existing database
  	// is never overwritten here.
  	boolean dbExist = checkDataBase();
 
  	if(!dbExist)
    {
       //By calling this method and empty database will be created into the default system path
	   //of your application so we are gonna be able to overwrite that database with our database.
    	this.getReadableDatabase();
 
		// The preceding getReadableDatabase call has created the file and its folder, which lets
		// FileOutputStream write to DB_PATH.
		try {
 			copyDataBase();
 		} catch (IOException e) {
    		// Copy failures surface as an Error, not as the IOException this method declares, so a
    		// catch of IOException in the caller does not see them.
    		throw new Error("Error copying database: " + e.getMessage());
    	}
    }
 
  }
 
  /**
   * Check if the database already exist to avoid re-copying the file each time you open the application.
   * @return true if it exists, false if it doesn't
   */
  private boolean checkDataBase(){
 
    SQLiteDatabase checkDB = null;
 
    try{
    	// Any SQLiteException, whether for an absent or an unreadable file, counts as "does not
    	// exist" and triggers a copy.
    	checkDB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
    }catch(SQLiteException e){
    	//database does't exist yet. 
    }
 
    if(checkDB != null){
 
    	checkDB.close();
 
    }
 
    return checkDB != null;
  }
 
  /**
   * Copies your database from your local assets-folder to the just created empty database in the
   * system folder, from where it can be accessed and handled.
   * This is done by transferring bytestream.
   * */
  private void copyDataBase() throws IOException{
 
	  AssetManager am = myContext.getAssets();
 
	  //Open the just created empty db as the output stream
	  OutputStream myOutput = new FileOutputStream(DB_PATH);
 
	  //transfer bytes from the inputfile to the outputfile
	  byte[] buffer = new byte[1024];
	  
	  // get list of all files (sorted)
	  String[] files = am.list("");
	  // The sort is required: Arrays.binarySearch below only gives defined results on a sorted
	  // array.
	  Arrays.sort(files);

	  // the database is split into the parts geo_full.001 to geo_full.007
	  for (int i=1; i<=7; i++) {
		  // i runs 1 to 7, giving geo_full.001 to geo_full.007; the pattern only fits single
		  // digits. Parts are appended in order, and the first absent part ends the loop. For
		  // example, without geo_full.003 only 001 and 002 are written.
		  String fn = String.format("geo_full.00%d", i);
		  if (Arrays.binarySearch(files, fn) >= 0) {
			  InputStream is = am.open(fn);
			  int r;
			  while ((r = is.read(buffer)) != -1) {
				  myOutput.write(buffer, 0, r);
			  }
			  is.close();
		  } else {
			  break;
		  }
	  }

	  //Close the streams
	  myOutput.flush();
	  myOutput.close();
  }
 
  public void openDataBase() throws SQLException{
 
  	//Open the database
  	// This handle is kept in myDataBase and closed in close(); the query methods below open their
  	// own via getReadableDatabase.
  	this.myDataBase = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
 
  }
  @Override
	public synchronized void close() {
 
    	    if(this.myDataBase != null)
    		    this.myDataBase.close();
 
    	    super.close();
 
	}
	@Override
	public void onCreate(SQLiteDatabase db) {}
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
  
	/**
	 * get the coordinates for a city
	 * @param city
	 * @return an array (with size for latitude and longitude) with the coordinates for the given city
	 */
	public double[] getCoordinatesForCity(String city) {
		// An exact case-insensitive match is tried first, then a prefix match ("Bonn" also finds
		// "Bonnland"). Only the first row is used, and null means neither query found a city.
		double coordinates[] = null;
		String statement = "SELECT * FROM geodb_textdata WHERE ";
		String add_statement = "";
		
		// type == 500100000 -> raw city
		add_statement += "text_type == 500100000";

		// case insensitive search
		add_statement += " AND text_val = ? COLLATE NOCASE";
		statement += add_statement;
		
		Log.d(LOG_TAG, statement);
		
		// open database
		SQLiteDatabase db = this.getReadableDatabase();
		
		// get cursor from database
		Cursor cursor = db.rawQuery(statement, new String[] { String.valueOf(city) });

		// set cursor to first row of result
		if (cursor.moveToFirst()) {
			Log.d("GeoDatabaseHelper", "getCoordinatesForCity: equal");
			coordinates = getCoordinates(cursor);
		} else {
			// in case of no result try again with "like" statement instead "="
			statement = "SELECT * FROM geodb_textdata WHERE ";
			add_statement = "";
			
			// type == 500100000 -> raw city
			add_statement += "text_type == 500100000";

			// case insensitive search
			add_statement += " AND text_val like ? COLLATE NOCASE";
			statement += add_statement;
			Log.d(LOG_TAG, statement);
			
			// get cursor from database
			Cursor cursor_like = db.rawQuery(statement, new String[] { city + "%" });
			if (cursor_like.moveToFirst()) {
				Log.d("GeoDatabaseHelper", "getCoordinatesForCity: like");
				coordinates = getCoordinates(cursor_like);
				cursor_like.close();
			}
			else {
				Log.d("GeoDatabaseHelper", "getCoordinatesForCity: no result");
				cursor_like.close();
				cursor.close();
				db.close();
				return coordinates;
			}
			
		}
		
		// close cursor and database
		cursor.close();
		db.close();
		
		return coordinates;
	}
	
	/**
	 * get the coordinates for a given postcode
	 * @param postcode
	 * @return an array (with size for latitude and longitude) with the coordinates for the given postcode
	 */
	public double[] getCoordinatesForPostcode(String postcode) {
		double coordinates[] = null;
		String statement = "SELECT * FROM geodb_textdata WHERE ";
		String add_statement = "";
		
		// The postcode is matched as a prefix, so "53" matches every postcode starting with 53 and
		// the first row wins. The result is null when no row matches.
		add_statement +="text_type == '500300000'";
		add_statement += " AND text_val LIKE ?";
		statement += add_statement;
		
		Log.d(LOG_TAG, statement);
		
		// open database
		SQLiteDatabase db = this.getReadableDatabase();
		
		// get cursor from database
		Cursor cursor = db.rawQuery(statement, new String[] { postcode + "%" });

		// set cursor to first row of result
		if (cursor.moveToFirst()) {
			coordinates = getCoordinates(cursor);
		}
		
		// close cursor and database, also when no postcode matched
		cursor.close();
		db.close();
		
		return coordinates;
	}
	
	/**
	 * get the coordinates for a city and a given postcode
	 * @param city
	 * @param postcode
	 * @return an array (with size for latitude and longitude) with the coordinates for the city and postcode
	 */
	public double[] getCoordinatesForCityAndPostcode(String city, String postcode) {
		// The result is null only when both lookups fail. This preset {0.0, 0.0} is returned when
		// the cast to SearchActivity fails or when the mode is neither 0 nor 1.
		double coordinates[] = new double[2];

		double[] coordinatesCity = getCoordinatesForCity(city);
		double[] coordinatesPostcode = getCoordinatesForPostcode(postcode);

		// if one of the elements is null use the other one otherwise check them for equality
		if (coordinatesCity == null) {
			if (coordinatesPostcode == null) {
				 //no used geo data
				return null;
			}
			else {
				coordinates = coordinatesPostcode;
			}
		} else if (coordinatesPostcode == null) {
			coordinates = coordinatesCity;
		} else {
			 // boolean variable for checking if the coordinates are the same
			 boolean sameCoordinates = false;
			
			 // both coordinate arrays have a size of 2
			 if (coordinatesCity[0] == coordinatesPostcode[0] && coordinatesCity[1] == coordinatesPostcode[1]) {
				 // This is exact double equality; getCoordinates always returns arrays of length
				 // 2.
				 sameCoordinates = true;
			 }
		    
			// if the coordinates for the city and the postcode differ open dialog for choosing; the
			// UI thread (the list's first search) can't wait for a dialog it has to show, so there
			// the postcode is taken, as the geocoded search does without a choice
			if (sameCoordinates) {
				coordinates = coordinatesCity;
			}
			else if (Looper.myLooper() == Looper.getMainLooper()) {
				coordinates = coordinatesPostcode;
			}
			else {
				try {				    
				    DialogFragment chooseGeoSearchModeFragment = new ChooseGeoSearchMode(this);
				    chooseGeoSearchModeFragment.show(((SearchActivity)this.myContext).getSupportFragmentManager(), "chooseGeoSearchMode");
				    // The flag is set after show(); the loop spins until
				    // setGeoSearchModeFromDialog clears it.
				    StartActivity.isDialogOpen = true;
				    
				    // wait until the dialog has set the geo search mode
				    while (StartActivity.isDialogOpen) {
				    }
					
					// 0 -> city, 1 -> postcode
					if (geoSearchMode == Constants.GEO_SEARCH_MODE_CITY) {
						coordinates = coordinatesCity;
					}
					else if (geoSearchMode == Constants.GEO_SEARCH_MODE_POSTCODE) {
						coordinates = coordinatesPostcode;
					}
				}
				catch (ClassCastException cce) {
					Log.e(LOG_TAG, "Cannot cast to SearchActivity: " + cce.toString());
				}
			}
			Log.d(LOG_TAG, "return coordinates");
		}			
		return coordinates;
	}	
	
	/**
	 * sets the geo search mode from the dialog and sets the boolean variable isDialogOpen to false
	 * @param mode
	 */
	public void setGeoSearchModeFromDialog(int mode) {
		// The mode is stored before the flag is cleared, so the waiting loop reads the new mode
		// once it is released. 0 means city, 1 means postcode.
		geoSearchMode = mode;
		StartActivity.isDialogOpen = false;
	}
	
	/**
	 * get coordinates for a given cursor
	 * @param cursor
	 * @return an array (with size for latitude and longitude) with the coordinates corresponding to the cursor
	 */
	private double[] getCoordinates(Cursor cursor) {
		// variable for coordinates
		double coordinates[] = new double[2];

		// _id of city
		int loc_id = cursor.getInt(0);
		
		// Column 0 of the text row is the _id; columns 1 and 2 of the matching coordinate row fill
		// the array. With no coordinate row the result is {0.0, 0.0}, not null.
		String statement = "SELECT * FROM geodb_coordinates WHERE ";
		String add_statement = "";
		
		add_statement += "_id == '" + loc_id + "'";
		statement += add_statement;
		
		Log.d(LOG_TAG, statement);
		
		// get data from database
		Cursor cursor_new = this.getReadableDatabase().rawQuery(statement, null);
		
		// set cursor to first row of result
		if (cursor_new.moveToFirst()) {
			// first coordinate from column 1
			coordinates[0] = cursor_new.getDouble(1);
			
			// second coordinate from column 2
			coordinates[1] = cursor_new.getDouble(2);
		}
		
		// close cursor
		cursor_new.close();
		
		return coordinates;
		
	}

	/**
	 * get all available cities (sorted by first letter)
	 * @return a map with all available cities
	 */
	public Map<Character, List<String>> getAllCities() {
		// The key is the lowercased first character, so "Aachen" and "aalen" share 'a'. Each list
		// keeps row order, and the HashMap gives no key order. An empty text_val would make
		// charAt(0) throw StringIndexOutOfBoundsException.
		Map<Character, List<String>> cities = new HashMap<Character, List<String>>();
		String statement = "SELECT text_val FROM geodb_textdata WHERE text_type == 500100000";
		Log.d(LOG_TAG, statement);
		
		// open database
		SQLiteDatabase db = this.getReadableDatabase();
		
		// get cursor from database
		Cursor cursor = db.rawQuery(statement, null);
		
		
		//put all cities in hash map if result - lower case first char of city is key
		if (cursor.moveToFirst()) {
			do {
				String actual_city = cursor.getString(0);
				char actual_key = actual_city.toLowerCase().charAt(0);
				
				if (cities.containsKey(actual_key)) {
					// get actual city list
					List<String> actual_list = cities.get(actual_key);
					
					// add city to actual list
					actual_list.add(actual_city);
					
					// put list with added city into hashmap
					cities.put(actual_key, actual_list);
				}
				else {
					// create a new list of cities
					List<String> new_list = new ArrayList<String>();
					
					// add city to list
					new_list.add(actual_city);
					
					// put new list into cities hash map with key (first char of city)
					cities.put(actual_key, new_list);
				}
				
			} while (cursor.moveToNext());
		}
		
		// close cursor and database
		cursor.close();
		db.close();
		return cities;
	}
	
	/**
	 * get all cities that starts with the entered string
	 * @param search
	 * @return a list of all cities that starts with the entered string
	 */
	public List<String> getCitiesForString(String search) {
		// The HashSet drops duplicate names, and its order is lost until the sort below.
		HashSet<String> cities = new HashSet<String>();
		String statement = "SELECT text_val FROM geodb_textdata WHERE text_type == 500100000 ";
		statement += "AND text_val like ?";
		Log.d(LOG_TAG, statement);
		
		// open database
		SQLiteDatabase db = this.getReadableDatabase();
		
		// get cursor from database
		Cursor cursor = db.rawQuery(statement, new String[] { search + "%" });
		
		//put all cities in the set (duplicates are dropped)
		if (cursor.moveToFirst()) {
			do {
				String actual_city = cursor.getString(0);
				
				// "Niederkassel, Rhein" is left out of the results
				if (!actual_city.equals("Niederkassel, Rhein")) {
					cities.add(actual_city);
				}
				
			} while (cursor.moveToNext());
		}
		
		// close cursor and database
		cursor.close();
		db.close();
		
		List<String> retList = new ArrayList<String>(cities);
		
		// sort by length, then alphabetically
		Collections.sort(retList, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				// Shorter names come first: for "Bo", "Bonn" (4) precedes "Bochum" (6). Ties use
				// case-sensitive compareTo, so uppercase sorts before lowercase.
				if(s1.length() < s2.length()) {
					return -1;
				} else if(s1.length() == s2.length()) {
					return s1.compareTo(s2);
				} else {
					return 1;
				}
			}
		});
		
		return retList;
	}
}
