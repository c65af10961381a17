/*
 * Parcelable photo with its full and thumbnail paths, id and a cover flag. The private constructor
 * reads the fields in exactly the order writeToParcel writes them, so a change to one side must be
 * made on the other. isCover travels as the int 1 or 0.
 */
package com.mivolia.buzzapp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Photo implements Parcelable {

	public String imagePath = "";
	public String imageThumbPath = "";
	public String ID = "";
	public boolean isCover;

	public Photo() {
	}

	private Photo(Parcel in) {
		imagePath = in.readString();
		imageThumbPath = in.readString();
		ID = in.readString();
		isCover = in.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(imagePath);
		dest.writeString(imageThumbPath);
		dest.writeString(ID);
		dest.writeInt(isCover ? 1 : 0);
	}

	public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
		public Photo createFromParcel(Parcel in) {
			return new Photo(in);
		}

		public Photo[] newArray(int size) {
			return new Photo[size];
		}
	};
}
