// STAND-IN (stubs/): LatLng of Google Maps, which needs the Google Play services app and is not
// served here.
package com.google.android.gms.maps.model;

public class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
