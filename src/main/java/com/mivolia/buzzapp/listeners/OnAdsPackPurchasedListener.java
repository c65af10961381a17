/*
 * Callback for buying an advertisement package: a payment link on success, a message on failure.
 */
package com.mivolia.buzzapp.listeners;

import com.mivolia.buzzapp.models.AdsPackage;

public interface OnAdsPackPurchasedListener {

	void onSuccess(AdsPackage adsPack, String payLink);

	void onFailure(AdsPackage adsPack, String message);
}
