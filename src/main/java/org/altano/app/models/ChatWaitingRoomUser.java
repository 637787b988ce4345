/*
 * Gson fills these public fields from user_id, username, name and created_at, and the creation
 * time stays an unparsed string.
 */
package org.altano.app.models;

import com.google.gson.annotations.SerializedName;

public class ChatWaitingRoomUser {
	@SerializedName("user_id")
	public int userId;
	public String username;
	public String name;
	@SerializedName("created_at")
	public String createdAtString;
}
