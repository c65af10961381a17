/*
 * Callback for registration: onRegistered with no data, or onFailure with a message.
 */
package com.mivolia.buzzapp.listeners;

public interface OnRegisterListener {

	void onRegistered();

	void onFailure(String message);
}
