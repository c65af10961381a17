// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps): draws nothing; keeps its
// markers and camera (target, zoom) in memory. While the my-location layer is on, each fix of
// Android's LocationManager (enabled providers) goes to the OnMyLocationChangeListener.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;

	private final Context context;
	private final List<Marker> markers = new ArrayList<Marker>();
	private LatLng cameraTarget = new LatLng(0, 0);
	private float cameraZoom = MIN_ZOOM;
	private boolean myLocationEnabled;
	private OnMyLocationChangeListener myLocationListener;

	private final LocationListener fixListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (myLocationEnabled && myLocationListener != null) {
				myLocationListener.onMyLocationChange(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	GoogleMap(Context context) {
		this.context = context;
	}

	/**
	 * No main-thread check here; the real map throws IllegalStateException when called off the
	 * main thread.
	 */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	/**
	 * Applied at once; the real map moves the camera over an animation.
	 */
	public void animateCamera(CameraUpdate update) {
		if (update.bounds != null) {
			LatLngBounds b = update.bounds;
			cameraTarget = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
					(b.southwest.longitude + b.northeast.longitude) / 2);
			cameraZoom = fitZoom(b, update.width - 2 * update.padding,
					update.height - 2 * update.padding);
		} else {
			cameraTarget = update.target;
			if (!Float.isNaN(update.zoom)) {
				cameraZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
			}
		}
	}

	/** Zoom at which the bounds fill the pixel area (a 256-pixel world at zoom 0). */
	private float fitZoom(LatLngBounds b, int width, int height) {
		if (width <= 0 || height <= 0) {
			return cameraZoom;
		}
		double lngFraction = (b.northeast.longitude - b.southwest.longitude) / 360.0;
		double latFraction = (mercatorY(b.northeast.latitude) - mercatorY(b.southwest.latitude))
				/ (2 * Math.PI);
		double zoom = MAX_ZOOM;
		if (lngFraction > 0) {
			zoom = Math.min(zoom, log2(width / 256.0 / lngFraction));
		}
		if (latFraction > 0) {
			zoom = Math.min(zoom, log2(height / 256.0 / latFraction));
		}
		return (float) Math.max(MIN_ZOOM, zoom);
	}

	private static double mercatorY(double latitude) {
		double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
		return Math.log(Math.tan(Math.PI / 4 + lat / 2));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled) {
			return;
		}
		myLocationEnabled = enabled;
		LocationManager manager = context == null ? null
				: (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return;
		}
		try {
			if (enabled) {
				for (String provider : manager.getProviders(true)) {
					// Every fix of each provider is passed on as it comes, so fixes from different
					// providers interleave; the real layer reports one location from its own
					// location source.
					manager.requestLocationUpdates(provider, 0, 0, fixListener,
							Looper.getMainLooper());
				}
			} else {
				manager.removeUpdates(fixListener);
			}
		} catch (SecurityException e) {
			// Without location permission the layer shows no fix.
		}
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	/** Stand-in only, for tests: the markers on the map, in the order added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** Stand-in only, for tests: where the camera points. */
	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	/** Stand-in only, for tests: the camera's zoom level. */
	public float getCameraZoom() {
		return cameraZoom;
	}
}
