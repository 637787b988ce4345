/*
 * Immutable pair of a sender access token and a type string, set once in the constructor and read
 * only through getters.
 */
package org.altano.app.models;

public class CallResponse {
	private String senderAccessToken;
	private String type;

	public CallResponse(String senderAccessToken, String type) {
		this.senderAccessToken = senderAccessToken;
		this.type = type;
	}

	public String getSenderAccessToken() {
		return senderAccessToken;
	}

	public String getType() {
		return type;
	}
}
