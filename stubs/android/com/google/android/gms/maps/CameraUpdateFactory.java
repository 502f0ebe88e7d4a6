// STAND-IN (stubs/): CameraUpdateFactory of Google Maps (not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Null keeps the camera's current target or zoom.
 */
public class CameraUpdateFactory {

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, null);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}
}
