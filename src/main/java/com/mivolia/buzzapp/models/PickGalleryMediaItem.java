/*
 * Parcelable image or video taken from the device gallery: its MediaStore id and type, path,
 * title, size, date, bucket, duration and thumbnail. The private constructor reads the fields in
 * exactly the order writeToParcel writes them, and the boolean travels as 1 or 0. Because
 * readString returns null when null was written, a null duration comes back as null.
 */
package com.mivolia.buzzapp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PickGalleryMediaItem implements Parcelable {

	/** MediaStore id. */
	public long _ID;
	public boolean isImage;
	public String path = "";
	public String title = "";
	public String size = "";
	public long date;
	public String bucketID = "";
	public String bucketName = "";
	/** Video length in milliseconds as text; null when unknown. */
	public String duration;
	public String thumbnailPath = "";

	public PickGalleryMediaItem() {
	}

	private PickGalleryMediaItem(Parcel in) {
		_ID = in.readLong();
		isImage = in.readInt() == 1;
		path = in.readString();
		title = in.readString();
		size = in.readString();
		date = in.readLong();
		bucketID = in.readString();
		bucketName = in.readString();
		duration = in.readString();
		thumbnailPath = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_ID);
		dest.writeInt(isImage ? 1 : 0);
		dest.writeString(path);
		dest.writeString(title);
		dest.writeString(size);
		dest.writeLong(date);
		dest.writeString(bucketID);
		dest.writeString(bucketName);
		dest.writeString(duration);
		dest.writeString(thumbnailPath);
	}

	public static final Parcelable.Creator<PickGalleryMediaItem> CREATOR = new Parcelable.Creator<PickGalleryMediaItem>() {
		public PickGalleryMediaItem createFromParcel(Parcel in) {
			return new PickGalleryMediaItem(in);
		}

		public PickGalleryMediaItem[] newArray(int size) {
			return new PickGalleryMediaItem[size];
		}
	};
}
