/*
 * Serializable advertisement banner, with its image and thumbnail, target link, refresh interval,
 * package order and the countries it runs in.
 */
package com.mivolia.buzzapp.models;

import java.io.Serializable;

public class AdsBanner implements Serializable {

	private static final long serialVersionUID = 1L;

	public String _ID = "";
	public String bannerImage = "";
	public String bannerLink = "";
	/** Milliseconds between banner changes. */
	public int refreshRate;
	public String bannerImageThumb = "";
	/** The order (Package_Order_ID) of the bought package the banner runs on. */
	public String packageID = "";
	/** ",-1," for all countries, else ",id,id,". */
	public String selectedCountries = "";
}
