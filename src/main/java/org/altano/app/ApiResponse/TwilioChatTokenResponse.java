/*
 * Gson target for the chat token call: responseCode, the "message" text and the "response" object
 * fill three fields, which the getters return unchanged.
 */
package org.altano.app.ApiResponse;

import com.google.gson.annotations.SerializedName;

import org.altano.app.models.TwilioChatToken;

/**
 * The "response" object holds the chat token.
 */
public class TwilioChatTokenResponse {

    @SerializedName("responseCode")
    private int responseCode;

    @SerializedName("message")
    private String message;

    /**
     * Null when the body has no "response" object.
     */
    @SerializedName("response")
    private TwilioChatToken chatToken;

    public int getResponseCode() { return responseCode; }

    public String getMessage() { return message; }

    public TwilioChatToken getChatToken() { return chatToken; }

}
