/*
 * Callback for a download status update: the server chat id, path, storage type and an extra
 * object, or a message.
 */
package com.mivolia.buzzapp.listeners;

public interface OnUpdateDownloadStatusListener {

	void onUpdateStatusSuccess(String serverChatID, String path, String storageType, Object object);

	void onUpdateStatusFail(String message);
}
