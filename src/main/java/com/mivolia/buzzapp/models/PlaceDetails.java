/*
 * Plain holder for a place's icon, name, vicinity and map position; latLng starts as null.
 */
package com.mivolia.buzzapp.models;

import com.google.android.gms.maps.model.LatLng;

public class PlaceDetails {

	public String icon = "";
	public String name = "";
	public String vicinity = "";
	public LatLng latLng;
}
