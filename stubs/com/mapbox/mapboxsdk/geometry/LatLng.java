// Stand-in for Mapbox (a native renderer that cannot run here): a position in degrees.
package com.mapbox.mapboxsdk.geometry;

public class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
