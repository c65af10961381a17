/*
 * Callback for submitting an advertisement banner: the banner on success, or a message.
 */
package com.mivolia.buzzapp.listeners;

import com.mivolia.buzzapp.models.AdsBanner;

public interface OnSubmitAdsBannerListener {

	void onSubmittedLink(AdsBanner banner);

	void onFailed(String message);
}
