/*
 * Callback for creating a photo album: a message and the new album, or an error.
 */
package com.mivolia.buzzapp.listeners;

import com.mivolia.buzzapp.models.Albums;

public interface OnCreateAlbumListener {

	void onCreatedAlbum(String message, Albums album);

	void onFailed(String message);
}
