/*
 * Callback for posting a classified ad: the submitted ad on success, or a message.
 */
package com.mivolia.buzzapp.listeners;

import com.mivolia.buzzapp.models.Classified;

public interface OnClassifiedPostAdsListener {

	void onSubmittedLink(Classified classified);

	void onFailed(String message);
}
