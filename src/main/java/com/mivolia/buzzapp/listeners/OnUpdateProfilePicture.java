/*
 * Reports the end of an upload as success or failure, each with a message string.
 */
package com.mivolia.buzzapp.listeners;

/** The end of a profile picture upload (UpdateProfilePic); a failure may carry no message. */
public interface OnUpdateProfilePicture {

	void onSuccess(String message);

	void onFailure(String message);
}
