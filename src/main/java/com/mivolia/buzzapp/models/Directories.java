/*
 * Serializable directory link with its contact details, image and thumbnail as single strings,
 * status and payment link. subPack starts as an empty package, while user starts as null.
 */
package com.mivolia.buzzapp.models;

import java.io.Serializable;

/** A directory link: listed by the server or filled in by the submit form. */
public class Directories implements Serializable {

	private static final long serialVersionUID = 1L;

	public String ID = "";
	public String code = "";
	public String title = "";
	public String url = "";
	public String description = "";
	public String name = "";
	public String email = "";
	public String date = "";
	public String dofollow = "";
	public String featured = "";
	public String images = "";
	public String imagesThumb = "";
	public String ip = "";
	public String link_category = "";
	public String location = "";
	public String status = "";
	public String payLink = "";
	public DirectorySubscriptPackage subPack = new DirectorySubscriptPackage();
	public Users user;
	public boolean isUser;
}
