// Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps): makes the camera
// moves the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** Moves to the point, keeping the zoom. */
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, Float.NaN, null, 0, 0, 0);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom, null, 0, 0, 0);
	}

	/** Fits the bounds into a width x height pixel view, less padding on each side. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height,
			int padding) {
		return new CameraUpdate(null, Float.NaN, bounds, width, height, padding);
	}
}
