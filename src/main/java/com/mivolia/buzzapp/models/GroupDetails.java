/*
 * Serializable chat group: its numeric id, name, admin user id, creation time as text, unread
 * count and member list.
 */
package com.mivolia.buzzapp.models;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	public long _ID;
	public String name = "";
	public String adminUserID = "";
	public String createdDateTime = "";
	public int TotalUnreadMSGOfGroup;
	public ArrayList<Users> userList = new ArrayList<Users>();
}
