/*
 * One row of a chat list. It holds a chat channel, the partner's name, username and cadet flag,
 * the last message time in epoch milliseconds, and an unread count that callers can update. Gson
 * maps the key lastMessageEpochMilliseconds onto the epoch field, which also serves as the visible
 * date.
 */
package org.altano.app.models;

import com.google.gson.annotations.SerializedName;

public class MessageHistory implements HasVisibleDate {

	@SerializedName("channel")
	private TwilioChatChannel channel;

	private String chatPartnerName;
	private String chatPartnerUsername;
	private String chatPartnerIsCadet;

	@SerializedName("lastMessageEpochMilliseconds")
	private long lastMessageEpoch;

	private int unreadMessages;

	/**
	 * Falls back to the username when the name is null or empty, so name "" with username "user42"
	 * returns "user42".
	 */
	public String getChatPartnerDisplayName() {
		return chatPartnerName != null && !chatPartnerName.isEmpty() ? chatPartnerName : chatPartnerUsername;
	}

	public MessageHistory(TwilioChatChannel channel, String chatPartnerName, String chatPartnerUsername, String chatPartnerIsCadet, long lastMessageEpoch, int unreadMessages) {
		this.channel = channel;
		this.chatPartnerName = chatPartnerName;
		this.chatPartnerUsername = chatPartnerUsername;
		this.chatPartnerIsCadet = chatPartnerIsCadet;
		this.lastMessageEpoch = lastMessageEpoch;
		this.unreadMessages = unreadMessages;
	}

	public TwilioChatChannel getChannel() {
		return channel;
	}

	public String getChatPartnerName() {
		return chatPartnerName;
	}

	public String getChatPartnerUsername() {
		return chatPartnerUsername;
	}

	public long getLastMessageEpoch() {
		return lastMessageEpoch;
	}

	public int getUnreadMessages() {
		return unreadMessages;
	}

	public void setUnreadMessages(int unreadMessages) {
		this.unreadMessages = unreadMessages;
	}

	@Override
	public long getVisibleDate() {
		return this.lastMessageEpoch;
	}

	/**
	 * The flag arrives as text: null, "" and "0" mean false, and any other text, even "false",
	 * means true.
	 */
	public boolean getChatPartnerIsCadet() {
		return this.chatPartnerIsCadet != null && !this.chatPartnerIsCadet.isEmpty() && !this.chatPartnerIsCadet.equals("0");
	}
}
