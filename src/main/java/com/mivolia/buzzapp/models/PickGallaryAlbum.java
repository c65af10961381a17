/*
 * Parcelable gallery album for a media picker: the bucket id and name, media type, cover media id,
 * item counter and the most items that may be picked. The Parcel constructor mirrors writeToParcel
 * field for field, with both ids written as longs. The two sides must keep the same order, or
 * values land in the wrong fields.
 */
package com.mivolia.buzzapp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PickGallaryAlbum implements Parcelable {

	/** -1 means all media of mediaType. */
	public long bucketid;
	public String bucketname = "";
	public String mediaType = "";
	/** MediaStore id of the media shown as the album cover. */
	public long mediaID;
	public int counter;
	public int maxSelection;

	public PickGallaryAlbum() {
	}

	private PickGallaryAlbum(Parcel in) {
		bucketid = in.readLong();
		bucketname = in.readString();
		mediaType = in.readString();
		mediaID = in.readLong();
		counter = in.readInt();
		maxSelection = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(bucketid);
		dest.writeString(bucketname);
		dest.writeString(mediaType);
		dest.writeLong(mediaID);
		dest.writeInt(counter);
		dest.writeInt(maxSelection);
	}

	public static final Parcelable.Creator<PickGallaryAlbum> CREATOR = new Parcelable.Creator<PickGallaryAlbum>() {
		public PickGallaryAlbum createFromParcel(Parcel in) {
			return new PickGallaryAlbum(in);
		}

		public PickGallaryAlbum[] newArray(int size) {
			return new PickGallaryAlbum[size];
		}
	};
}
