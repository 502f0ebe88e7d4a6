package de.norritro.zahnarzt_app.model;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import de.norritro.zahnarzt_app.StartActivity;

/**
 * The device position from the LocationManager: the last known fix of GPS or network, then their
 * updates until stopUsingGPS. Each fix is published to StartActivity (positionAvailable,
 * last_gps_loc, and actual_location unless a typed town or postcode is being searched).
 */
public class Position implements LocationListener {

	private static final long MIN_TIME_UPDATES = 60000; // 1 Minute
	private static final float MIN_DISTANCE_UPDATES = 10; // 10 Meter
	private static final double EARTH_RADIUS = 6371000; // Meter

	private final LocationManager locationManager;
	private Location location;

	public Position(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
			if (locationManager.isProviderEnabled(provider)) {
				locationManager.requestLocationUpdates(provider, MIN_TIME_UPDATES, MIN_DISTANCE_UPDATES, this);
				Location lastKnown = locationManager.getLastKnownLocation(provider);
				if (lastKnown != null) {
					location = lastKnown;
				}
			}
		}
		StartActivity.positionAvailable = location != null;
		if (location != null) {
			onLocationChanged(location);
		}
	}

	public boolean isPositionAvailable() {
		return location != null;
	}

	public Location getLocation() {
		return location;
	}

	public double getLatitude() {
		return location != null ? location.getLatitude() : 0.0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0.0;
	}

	public void stopUsingGPS() {
		locationManager.removeUpdates(this);
	}

	/**
	 * The box around a point: {lat_from, long_from, lat_to, long_to}, each side the given metres
	 * from it.
	 */
	public static double[] getBoundingBox(double latitude, double longitude, int metres) {
		double deltaLat = Math.toDegrees(metres / EARTH_RADIUS);
		double deltaLong = Math.toDegrees(metres / (EARTH_RADIUS * Math.cos(Math.toRadians(latitude))));
		return new double[] {latitude - deltaLat, longitude - deltaLong, latitude + deltaLat, longitude + deltaLong};
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		location = newLocation;
		StartActivity.positionAvailable = true;
		StartActivity.last_gps_loc = new MyLocation(newLocation.getLatitude(), newLocation.getLongitude());
		if (!StartActivity.cityInput) {
			StartActivity.actual_location = StartActivity.last_gps_loc;
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
