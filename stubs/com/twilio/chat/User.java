// Stand-in for the Twilio Chat SDK: the signed-in chat user.
package com.twilio.chat;

import org.json.JSONObject;

public class User {
    private final String identity;

    User(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    public String getFriendlyName() {
        return identity;
    }

    public JSONObject getAttributes() {
        return new JSONObject();
    }

    public enum UpdateReason {}
}
