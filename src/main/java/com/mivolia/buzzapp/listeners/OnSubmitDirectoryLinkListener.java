/*
 * Callback for submitting a directory link: the submitted directory on success, or a failure
 * message.
 */
package com.mivolia.buzzapp.listeners;

import com.mivolia.buzzapp.models.Directories;

public interface OnSubmitDirectoryLinkListener {

	/** The link was taken; directory.payLink holds the payment link of a paid package. */
	void onSubmittedLink(Directories directory);

	void onFailed(String message);
}
