/*
 * Holds one ambassador record that Gson fills from JSON, mapping snake_case keys such as user_id
 * and the two support flags onto fields. As a Parcelable, Android can pass it between components.
 * The parcel constructor must read fields in exactly the order writeToParcel writes them: two
 * ints, then four strings, then two bytes. Any field that is added or moved must change both
 * methods together.
 */
package org.altano.app.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Ambassador implements Parcelable {

	/**
	 * Rebuilds instances through the protected parcel constructor; newArray only sizes an array
	 * and leaves every slot null.
	 */
	public static final Creator<Ambassador> CREATOR = new Creator<Ambassador>() {
		@Override
		public Ambassador createFromParcel(Parcel in) {
			return new Ambassador(in);
		}

		@Override
		public Ambassador[] newArray(int size) {
			return new Ambassador[size];
		}
	};
	private int id;

	@SerializedName("user_id")
	private int userId;
	private String email;
	private String contact;
	private String thumbnail;
	private String timezone;

	@SerializedName("can_give_support")
	private boolean canGiveSupport;

	@SerializedName("can_get_support")
	private boolean canGetSupport;

	public Ambassador() {
	}

	protected Ambassador(Parcel in) {
		id = in.readInt();
		userId = in.readInt();
		email = in.readString();
		contact = in.readString();
		thumbnail = in.readString();
		timezone = in.readString();
		// Each boolean travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
		// back as true.
		canGiveSupport = in.readByte() != 0;
		canGetSupport = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(userId);
		dest.writeString(email);
		dest.writeString(contact);
		dest.writeString(thumbnail);
		dest.writeString(timezone);
		dest.writeByte((byte) (canGiveSupport ? 1 : 0));
		dest.writeByte((byte) (canGetSupport ? 1 : 0));
	}

	public String getTimezone() {
		return timezone;
	}

	public int getId() {
		return id;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public int getUserId() {
		return userId;
	}

	public String getEmail() {
		return email;
	}

	public String getContact() {
		return contact;
	}

	public boolean canGiveSupport() {
		return canGiveSupport;
	}

	public boolean canGetSupport() {
		return canGetSupport;
	}
}
