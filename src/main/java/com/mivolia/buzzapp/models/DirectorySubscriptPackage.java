/*
 * Serializable plan whose price and whose active, featured and follow flags are all kept as
 * strings.
 */
package com.mivolia.buzzapp.models;

import java.io.Serializable;

/** A subscription package of a directory link or a classified ad; a price starting "FREE" costs nothing. */
public class DirectorySubscriptPackage implements Serializable {

	private static final long serialVersionUID = 1L;

	public String ID = "";
	public String name = "";
	public String price = "";
	public String description = "";
	public String active = "";
	public String featured = "";
	public String follow = "";
}
