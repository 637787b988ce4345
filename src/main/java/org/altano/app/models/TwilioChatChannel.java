/*
 * Describes a chat channel between a sender and a receiver. It is keyed by a unique name, with a
 * separate friendly name and a flag for whether the channel has been created. Gson fills it from
 * keys such as channel_name and is_channel_created, and setters let callers change each field. As
 * a Parcelable it can travel inside Android intents and bundles, and the parcel constructor is its
 * only declared constructor.
 */
package org.altano.app.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TwilioChatChannel implements Parcelable {

	public static final Creator<TwilioChatChannel> CREATOR = new Creator<TwilioChatChannel>() {
		@Override
		public TwilioChatChannel createFromParcel(Parcel in) {
			return new TwilioChatChannel(in);
		}

		@Override
		public TwilioChatChannel[] newArray(int size) {
			return new TwilioChatChannel[size];
		}
	};

	@SerializedName("sender")
	private String senderId;

	@SerializedName("receiver")
	private String receiverId;

	@SerializedName("channel_name")
	private String channelUniqueName;

	@SerializedName("friendly_name")
	private String channelFriendlyName;

	@SerializedName("is_channel_created")
	private boolean isChannelCreated;

	/**
	 * Reads four strings and then one byte, in the same order writeToParcel writes them, so both
	 * must change together when a field is added.
	 */
	protected TwilioChatChannel(Parcel in) {
		senderId = in.readString();
		receiverId = in.readString();
		channelUniqueName = in.readString();
		channelFriendlyName = in.readString();
		isChannelCreated = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(senderId);
		dest.writeString(receiverId);
		dest.writeString(channelUniqueName);
		dest.writeString(channelFriendlyName);
		// True is written as 1 and false as 0, and reading treats any nonzero byte as true.
		dest.writeByte((byte) (isChannelCreated ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}

	public String getChannelUniqueName() {
		return channelUniqueName;
	}

	public void setChannelUniqueName(String uniqueName) {
		this.channelUniqueName = uniqueName;
	}

	public String getChannelFriendlyName() {
		return channelFriendlyName;
	}

	public void setChannelFriendlyName(String friendlyName) {
		this.channelFriendlyName = friendlyName;
	}

	public boolean isChannelCreated() {
		return isChannelCreated;
	}

	public void setChannelCreated(boolean channelCreated) {
		isChannelCreated = channelCreated;
	}
}
