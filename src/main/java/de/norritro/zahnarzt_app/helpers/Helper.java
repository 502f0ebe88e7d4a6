package de.norritro.zahnarzt_app.helpers;

import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers: dp to pixels, the geocoding web service, and town names that are ambiguous in
 * Germany.
 */
public class Helper {

	private static final String LOG_TAG = "KZBV Helper";
	private static final String GEOCODE_URL = "http://maps.googleapis.com/maps/api/geocode/json?sensor=false&address=";

	/** town names that name several places, and the place the geo database means by them */
	private static final String[][] PROBLEMATIC_CITIES = {
			{"Frankfurt", "Frankfurt am Main"},
			{"Halle", "Halle (Saale)"}};

	private final Resources resources;

	public Helper(Resources resources) {
		this.resources = resources;
	}

	public int dipToPixel(int dip) {
		return (int) (dip * resources.getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Asks the geocoding web service for an address; the answer holds
	 * results[0].geometry.location.lat/lng. An empty JSONObject when the service can't be asked.
	 */
	public static JSONObject getLocationInfo(String address) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(GEOCODE_URL + URLEncoder.encode(address, "UTF-8")).openConnection();
			connection.setConnectTimeout(5000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			return new JSONObject(sb.toString());
		} catch (IOException | JSONException e) {
			Log.e(LOG_TAG, "geocoding failed: " + e.getMessage());
			return new JSONObject();
		}
	}

	/**
	 * The typed town trimmed, and an ambiguous name replaced by the place it means.
	 */
	public static String solveProblematicCoordinates(String city) {
		String trimmed = city.trim();
		for (String[] problematic : PROBLEMATIC_CITIES) {
			if (problematic[0].equalsIgnoreCase(trimmed)) {
				return problematic[1];
			}
		}
		return trimmed;
	}
}
