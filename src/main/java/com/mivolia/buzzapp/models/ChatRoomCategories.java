/*
 * Serializable chat room category with a title, the joined-user count as text, and a list of
 * users.
 */
package com.mivolia.buzzapp.models;

import java.io.Serializable;
import java.util.ArrayList;

public class ChatRoomCategories implements Serializable {

	private static final long serialVersionUID = 1L;

	public String _ID = "";
	public String title = "";
	public String countJoinUser = "";
	public ArrayList<Users> userList = new ArrayList<Users>();
}
