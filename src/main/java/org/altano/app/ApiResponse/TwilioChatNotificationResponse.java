/*
 * Gson target for the notification call, holding only the status code and message text.
 */
package org.altano.app.ApiResponse;

import com.google.gson.annotations.SerializedName;

/**
 * Only the status of the notification request.
 */
public class TwilioChatNotificationResponse {

    /**
     * Stays 0 when the key is absent.
     */
    @SerializedName("responseCode")
    private int responseCode;

    @SerializedName("message")
    private String message;

    public int getResponseCode() { return responseCode; }

    public String getMessage() { return message; }

}
