// STAND-IN (stubs/): Marker of Google Maps (not served here): a marker on the map until remove()
// takes it off.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

	private final MarkerOptions options;
	private final List<Marker> onMap;

	public Marker(MarkerOptions options, List<Marker> onMap) {
		this.options = options;
		this.onMap = onMap;
		onMap.add(this);
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public void remove() {
		onMap.remove(this);
	}
}
