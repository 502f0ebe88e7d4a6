package de.norritro.zahnarzt_app.model;

/**
 * A point given by latitude and longitude in degrees; the no-arg location is 0,0.
 */
public class MyLocation {

	private double latitude;
	private double longitude;

	public MyLocation() {
		this(0.0, 0.0);
	}

	public MyLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
