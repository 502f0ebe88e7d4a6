// STAND-IN (stubs/): GeoPoint of the old Google Maps API, which is not served here: a point in
// microdegrees, equal to another with the same coordinates.
package com.google.android.maps;

public class GeoPoint {

	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof GeoPoint && ((GeoPoint) other).latitudeE6 == latitudeE6
				&& ((GeoPoint) other).longitudeE6 == longitudeE6;
	}

	@Override
	public int hashCode() {
		return 31 * latitudeE6 + longitudeE6;
	}
}
