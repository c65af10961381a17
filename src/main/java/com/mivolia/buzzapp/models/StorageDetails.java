/*
 * Serializable record of a storage package: its text fields, its price as text, a size limit in
 * megabytes and whether it is bought.
 */
package com.mivolia.buzzapp.models;

import java.io.Serializable;

public class StorageDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	public String _ID = "";
	public String title = "";
	public String description = "";
	public String price = "";
	public int max_allowed_storage_mb;
	public boolean isPurchased;
	public String storageAvailable = "";
	public String storageCapacity = "";
}
