/*
 * Serializable state record, filled from State_ID and State_Name by BuzzUtils.jsonToState.
 */
package com.mivolia.buzzapp.models;

import java.io.Serializable;

public class States implements Serializable {

	private static final long serialVersionUID = 1L;

	public String ID = "";
	public String stateName = "";
}
