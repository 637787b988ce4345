/*
 * Gson target for the chat channel call: responseCode, the "message" text and the "response"
 * object fill three fields, which the getters return unchanged.
 */
package org.altano.app.ApiResponse;

import com.google.gson.annotations.SerializedName;

import org.altano.app.models.TwilioChatChannel;

/**
 * The "response" object describes the chat channel.
 */
public class TwilioChatChannelResponse {

    @SerializedName("responseCode")
    private int responseCode;

    @SerializedName("message")
    private String message;

    /**
     * Null when the body has no "response" object, so callers must check it before use.
     */
    @SerializedName("response")
    private TwilioChatChannel twilioChatChannel;

    public int getResponseCode() { return responseCode; }

    public String getMessage() { return message; }

    public TwilioChatChannel getTwilioChatChannel() { return twilioChatChannel; }

}
