// STAND-IN (stubs/): GoogleMap of the Google Maps API, which needs the Google Play services app
// and is not served here. It draws nothing; it keeps the camera, the markers and the listeners.
// As on the real map, a camera move is applied at once and reported afterwards: the
// camera-change listener and an animation's onFinish are posted to the main thread. What a user
// sees and touches on a real map is offered by getMarkers() and tapInfoWindow(); a pan or zoom
// by the user is a camera move.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener cameraChangeListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMarkerClickListener markerClickListener;

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
		cameraPosition = update.applyTo(cameraPosition);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(cameraPosition);
				}
				if (callback != null) {
					callback.onFinish();
				}
			}
		});
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(options, markers);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/** the markers on the map now */
	public List<Marker> getMarkers() {
		return new ArrayList<>(markers);
	}

	/**
	 * The user taps a marker, then its info window. Unless the marker-click listener takes the tap,
	 * the map centres on the marker first, as the real one does.
	 */
	public void tapInfoWindow(Marker marker) {
		if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
			moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		}
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}
}
