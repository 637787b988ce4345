package org.altano.app.ApiResponse.v2;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to a sign-in link request.
 */
public class MagicLinkResponse {

    @SerializedName("message")
    private String message;
}
