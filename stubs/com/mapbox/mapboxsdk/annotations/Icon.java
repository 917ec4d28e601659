// Stand-in for Mapbox (a native renderer that cannot run here): a marker's image.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.drawable.Drawable;

public class Icon {
	public final Drawable drawable;

	/**
	 * Holds the drawable; Mapbox's Icon holds a bitmap.
	 */
	Icon(Drawable drawable) {
		this.drawable = drawable;
	}
}
