// Stand-in for the Facebook access token; also keeps the name and email the "me" request answers with.
package com.facebook;

public class AccessToken {
    private final String token, userId;
    final String name, email;

    public AccessToken(String token, String userId, String name, String email) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
