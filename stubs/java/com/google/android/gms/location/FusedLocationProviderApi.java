// Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location):
// the type of LocationServices.FusedLocationApi.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
	Location getLastLocation(GoogleApiClient client);
}
