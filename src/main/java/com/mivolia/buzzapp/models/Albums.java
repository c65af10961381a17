/*
 * Serializable photo album: its id, title, privacy flag, cover images, a counter and a friend's id
 * and name.
 */
package com.mivolia.buzzapp.models;

import java.io.Serializable;

public class Albums implements Serializable {

	private static final long serialVersionUID = 1L;

	public String ID = "";
	public String title = "";
	public boolean isPrivate;
	public String coverPath = "";
	public String coverThumbPath = "";
	public int counter;
	public int friendID;
	public String friendName = "";
}
