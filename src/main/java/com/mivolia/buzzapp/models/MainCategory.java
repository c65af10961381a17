/*
 * Serializable category, with a server id and a title.
 */
package com.mivolia.buzzapp.models;

import java.io.Serializable;

/** A directory or classifieds category; hasSubCategory when it holds sub-categories. */
public class MainCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	public String ID = "";
	public String title = "";
	public boolean hasSubCategory;
}
