/*
 * Serializable user record that BuzzUtils.jsonToUser fills from backend replies. Every string
 * starts empty, and the nested country and state start as empty records, so readers need no null
 * checks for them.
 */
package com.mivolia.buzzapp.models;

import java.io.Serializable;

public class Users implements Serializable {

	private static final long serialVersionUID = 1L;

	public int _ID;
	public String _FBID = "";
	public String username = "";
	public String fullName = "";
	public String email = "";
	public String phone = "";
	public String password = "";
	public String status = "";
	public String imagePath = "";
	public String imageThumbPath = "";
	public String confirmCode = "";
	public String fb_friends_id = "";
	public boolean isFacebookUser;
	public boolean isVerified;
	public Countries countries = new Countries();
	public States state = new States();

	/**
	 * jsonToUser sets DidHeBlockedMe and DidIBlockedHim to true only when the reply sends the text
	 * "1"; it never sets isInvitedByMe, lastSeen or isLastSeenOnline.
	 */
	public String inviteStatus = "";
	public boolean isInvitedByMe;
	public String senderUserId = "";
	public boolean DidHeBlockedMe;
	public boolean DidIBlockedHim;
	public long lastSeen;
	public boolean isLastSeenOnline;

	/**
	 * jsonToUser reads these from Joining_Status, Join_Date_Time, Left_Date_Time and Removed_By;
	 * it never sets availStatus.
	 */
	public String joinStatus = "";
	public String groupJoinDate = "";
	public String groupLeftDate = "";
	public String groupRemovedBy = "";
	public String availStatus = "";

	/**
	 * jsonToUser sets none of the fields from here down.
	 */
	public String lastMsg = "";
	public String msgType = "";
	public long msgTime;
	public int lastMsgStatus;
	public int unreadCountMsg;
	public boolean isLastMsgMy;
	public boolean isType;
	public boolean isSelected;
}
