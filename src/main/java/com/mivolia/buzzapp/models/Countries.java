/*
 * Serializable country: its server id, name and code, plus flags for having states and for being
 * checked.
 */
package com.mivolia.buzzapp.models;

import java.io.Serializable;

public class Countries implements Serializable {

	private static final long serialVersionUID = 1L;

	public String ID = "";
	public String countryName = "";
	public String countryCode = "";
	/** The location holds states (sub-locations). */
	public boolean hasLocation;
	/** Checked in a multiple-choice country list. */
	public boolean isSelected;
}
