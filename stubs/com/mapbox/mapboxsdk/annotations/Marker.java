// Stand-in for Mapbox (a native renderer that cannot run here): a marker held in its map's list.
// Nothing is drawn.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class Marker {
	private final MapboxMap map;
	private LatLng position;
	private String title;
	public final String snippet;
	public final Icon icon;

	public Marker(MapboxMap map, MarkerViewOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	/**
	 * Only the field changes here; Mapbox also moves the marker on its map.
	 */
	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The info window would be drawn by the renderer; there is none here. */
	public void showInfoWindow(MapboxMap mapboxMap, MapView mapView) {
	}

	public void remove() {
		map.getMarkers().remove(this);
	}
}
