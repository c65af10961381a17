/*
 * Parcelable advertisement package, so it can be put in an Intent or Bundle. The private
 * constructor reads the fields in exactly the order writeToParcel writes them. Adding or moving a
 * field means changing both, or every later value is read into the wrong field.
 */
package com.mivolia.buzzapp.models;

import android.os.Parcel;
import android.os.Parcelable;

/** An advertisement package: offered (isAll=1) or bought by the user (isAll=0, with its order). */
public class AdsPackage implements Parcelable {

	public String Package_ID = "";
	public String title = "";
	public String description = "";
	public String price = "";
	/** 1 time based, 2 impression based, 3 recurring. */
	public int package_type;
	public String package_value = "";
	/** "w", "m" or "y". */
	public String package_term = "";
	public String duration_value = "";
	public String Package_Order_ID = "";
	public String Purchased_Date_Time = "";
	public String expired_date = "";
	public String payLink = "";
	public boolean isUsed;
	public int available_banners;
	public int max_allowed_banners;

	/**
	 * Empty constructor for filling a package by hand; every String field starts as an empty
	 * string.
	 */
	public AdsPackage() {
	}

	private AdsPackage(Parcel in) {
		Package_ID = in.readString();
		title = in.readString();
		description = in.readString();
		price = in.readString();
		package_type = in.readInt();
		package_value = in.readString();
		package_term = in.readString();
		duration_value = in.readString();
		Package_Order_ID = in.readString();
		Purchased_Date_Time = in.readString();
		expired_date = in.readString();
		payLink = in.readString();
		// Booleans travel as the ints 1 and 0, so any value other than 1 reads back as false.
		isUsed = in.readInt() == 1;
		available_banners = in.readInt();
		max_allowed_banners = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(Package_ID);
		out.writeString(title);
		out.writeString(description);
		out.writeString(price);
		out.writeInt(package_type);
		out.writeString(package_value);
		out.writeString(package_term);
		out.writeString(duration_value);
		out.writeString(Package_Order_ID);
		out.writeString(Purchased_Date_Time);
		out.writeString(expired_date);
		out.writeString(payLink);
		out.writeInt(isUsed ? 1 : 0);
		out.writeInt(available_banners);
		out.writeInt(max_allowed_banners);
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	/**
	 * Android rebuilds a package from a Parcel through this static CREATOR; newArray serves array
	 * unparceling.
	 */
	public static final Parcelable.Creator<AdsPackage> CREATOR = new Parcelable.Creator<AdsPackage>() {
		public AdsPackage createFromParcel(Parcel in) {
			return new AdsPackage(in);
		}

		public AdsPackage[] newArray(int size) {
			return new AdsPackage[size];
		}
	};
}
