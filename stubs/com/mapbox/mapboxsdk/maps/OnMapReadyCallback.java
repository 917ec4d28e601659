// Stand-in for Mapbox (a native renderer that cannot run here).
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
	void onMapReady(MapboxMap mapboxMap);
}
