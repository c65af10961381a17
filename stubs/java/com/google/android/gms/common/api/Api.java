// Stand-in for Google Play services' Api (com.google.android.gms.common.api): the type of an API
// handed to GoogleApiClient.Builder.addApi, such as LocationServices.API.
package com.google.android.gms.common.api;

public final class Api {
}
