/*
 * Plain holder of a panel title and an optional counter value.
 */
package com.mivolia.buzzapp.models;

public class SlidePanel {

	public String title = "";
	public boolean hasCounter;
	public int counter;
}
