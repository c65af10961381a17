// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads): the app only declares a
// field of this type; no ads are requested here.
package com.google.android.gms.ads;

public final class AdRequest {
}
