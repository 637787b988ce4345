/*
 * Describes one call between a sender and a receiver, built either by Gson from snake_case keys or
 * by the constructor. It carries a type string plus start and end times as longs. Each side's
 * display name prefers the real name and falls back to the username when the name is null or
 * empty. Its visible date is the end time, which is the timestamp it shares with message histories
 * through HasVisibleDate.
 */
package org.altano.app.models;

import com.google.gson.annotations.SerializedName;

public class RecentActivities implements HasVisibleDate {
	@SerializedName("sender_id")
	private int senderId;

	@SerializedName("sender_name")
	private String senderName;

	@SerializedName("sender_username")
	private String senderUsername;

	@SerializedName("receiver_id")
	private int receiverId;

	@SerializedName("receiver_name")
	private String receiverName;

	@SerializedName("receiver_username")
	private String receiverUsername;

	private String type;

	@SerializedName("call_start_time")
	private long callStartTime;

	@SerializedName("call_end_time")
	private long callEndTime;

	public RecentActivities(int senderId, String senderName, String senderUsername, int receiverId, String receiverName, String receiverUsername, String type, long callStartTime, long callEndTime) {
		this.senderId = senderId;
		this.senderName = senderName;
		this.senderUsername = senderUsername;
		this.receiverId = receiverId;
		this.receiverName = receiverName;
		this.receiverUsername = receiverUsername;
		this.type = type;
		this.callStartTime = callStartTime;
		this.callEndTime = callEndTime;
	}

	/**
	 * For a null senderName with senderUsername "user42" the result is "user42"; if both are null
	 * the result is null.
	 */
	public String getSenderDisplayName() {
		return senderName != null && !senderName.isEmpty() ? senderName : senderUsername;
	}

	public String getReceiverDisplayName() {
		return receiverName != null && !receiverName.isEmpty() ? receiverName : receiverUsername;
	}

	public int getSenderId() {
		return senderId;
	}

	public String getSenderName() {
		return senderName;
	}

	public String getSenderUsername() {
		return senderUsername;
	}

	public int getReceiverId() {
		return receiverId;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public String getReceiverUsername() {
		return receiverUsername;
	}

	public String getType() {
		return type;
	}

	public long getCallStartTime() {
		return callStartTime;
	}

	public long getCallEndTime() {
		return callEndTime;
	}

	/**
	 * Uses the end time rather than the start, so a call that started earlier but ended later
	 * counts as the later one.
	 */
	@Override
	public long getVisibleDate() {
		return callEndTime;
	}
}
