package com.mivolia.buzzapp.models;

import java.io.Serializable;

public class Countries implements Serializable {

	private static final long serialVersionUID = 1L;

	public String ID = "";
	public String countryName = "";
	public String countryCode = "";
	public boolean isSelected;
}
