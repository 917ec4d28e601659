// Stand-in for Mapbox (a native renderer that cannot run here): the map keeps its markers in a
// list and the listener that a tap on one of them would call. Nothing is drawn.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;

import java.util.ArrayList;
import java.util.List;

public class MapboxMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private OnMarkerClickListener onMarkerClickListener;

	public MarkerView addMarker(MarkerViewOptions options) {
		MarkerView marker = new MarkerView(this, options);
		markers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	/**
	 * Only kept here, where no tap ever calls it; Mapbox calls it when a marker on the map is
	 * tapped.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return onMarkerClickListener;
	}
}
