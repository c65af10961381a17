/*
 * Callback for a photo upload: a message with the uploaded photos, or an error message.
 */
package com.mivolia.buzzapp.listeners;

public interface OnPhotoUploadListener {

	/** pathList: the server's "Photos", a JSON array of the uploaded photos. */
	void onUploadedPhoto(String message, String pathList);

	void onFailed(String message);
}
