/*
 * Carries the chat token that Gson reads from the JSON key twilio_chat_token, with a setter to
 * replace it.
 */
package org.altano.app.models;

import com.google.gson.annotations.SerializedName;

public class TwilioChatToken {
	@SerializedName("twilio_chat_token")
	private String twilioChatToken;

	public String getTwilioChatToken() {
		return twilioChatToken;
	}

	public void setTwilioChatToken(String twilioChatToken) {
		this.twilioChatToken = twilioChatToken;
	}
}
