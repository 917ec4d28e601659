// Stand-in for Mapbox (a native renderer that cannot run here): an empty view that hands on its
// map at once.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final MapboxMap map = new MapboxMap();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Calls back at once, before anything has loaded; Mapbox calls onMapReady only after its map
	 * is ready.
	 */
	public void getMapAsync(OnMapReadyCallback callback) {
		callback.onMapReady(map);
	}
}
