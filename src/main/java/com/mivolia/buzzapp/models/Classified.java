/*
 * Serializable classified ad. Every String field starts as an empty string, and the two image
 * lists and subPack start empty, so none of them is ever null on a new object.
 */
package com.mivolia.buzzapp.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One classified ad: as listed by the server, or as filled in by the post-ad form. */
public class Classified implements Serializable {

	private static final long serialVersionUID = 1L;

	public String ID = "";
	public String code = "";
	public String title = "";
	public String description = "";
	public String name = "";
	public String email = "";
	public String phone = "";
	public String date = "";
	public String dofollow = "";
	public String featured = "";
	public String ip = "";
	public String link_category = "";
	public String location = "";
	public String status = "";
	public String userType = "";
	public String payLink = "";
	public List<String> imagesList = new ArrayList<String>();
	public List<String> thumbImagesList = new ArrayList<String>();
	public DirectorySubscriptPackage subPack = new DirectorySubscriptPackage();
	/**
	 * Unlike the other object fields, user starts as null.
	 */
	public Users user;
	public boolean isUser;
}
