// Stand-in for Mapbox (a native renderer that cannot run here): the marker that addMarker gives.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public class MarkerView extends Marker {

	public MarkerView(MapboxMap map, MarkerViewOptions options) {
		super(map, options);
	}
}
