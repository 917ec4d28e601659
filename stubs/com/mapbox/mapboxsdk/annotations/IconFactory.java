// Stand-in for Mapbox (a native renderer that cannot run here): makes marker icons.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class IconFactory {

	public static IconFactory getInstance(Context context) {
		// New each call, unlike Mapbox's singleton.
		return new IconFactory();
	}

	public Icon fromDrawable(Drawable drawable) {
		return new Icon(drawable);
	}
}
