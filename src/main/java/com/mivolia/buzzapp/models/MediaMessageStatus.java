/*
 * Three upload states followed by three download states of a media message.
 */
package com.mivolia.buzzapp.models;

/** Stored by ordinal(): keep this order. */
public enum MediaMessageStatus {
	UPLOAD, UPLOADING, UPLOADED, DOWNLOAD, DOWNLOADING, DOWNLOADED
}
