/*
 * Serializable chat message whose fields cover text, media, location, group and chat room messages
 * in one class. Fields that do not apply to a message's kind keep their defaults.
 */
package com.mivolia.buzzapp.models;

import java.io.Serializable;

public class SingleChat implements Serializable {

	private static final long serialVersionUID = 1L;

	public long id;
	public String serverID = "";
	public String sender = "";
	public String receiver = "";
	public String senderName = "";
	public String senderImage = "";
	public boolean isMyMsg;
	public String message = "";
	public long msgTime;
	/**
	 * messageType and the two status enums start as null until they are set.
	 */
	public MessageType messageType;
	public MessageStatus messageStatus;
	public MediaMessageStatus mediaMessageStatus;

	public String mediaName = "";
	public String mediaPath = "";
	public String mediaTempPath = "";
	public String mediaThumbPath = "";
	/**
	 * Thumbnail bytes stay in memory and are serialized with the message; the field starts as
	 * null.
	 */
	public byte[] mediaThumb;
	public String mediaMimeType = "";
	public String mediaDuration = "";
	public long mediaSize;
	public String storageType = "";
	public long videoID;

	public String location = "";
	public String placeAddress = "";
	public String placeName = "";

	public long groupId;
	public int groupMemberCounter;
	public boolean isChatRoom;
	public boolean isExtraInfo;
}
