/*
 * Pairs a chat Message with a Members object; both are final and set only in the constructor.
 */
package org.altano.app.models;

import com.twilio.chat.Members;
import com.twilio.chat.Message;

public class MessageItem {
	private final Message message;
	private final Members members;

	public MessageItem(Message message, Members members, String chatPartnerIsCadet) {
		this.message = message;
		this.members = members;
	}

	public Message getMessage() {
		return message;
	}

	public Members getMembers() {
		return members;
	}

}
