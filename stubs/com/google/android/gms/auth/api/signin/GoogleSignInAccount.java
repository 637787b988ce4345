// Stand-in for a Google account returned by sign-in.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id, idToken, displayName, email;

    GoogleSignInAccount(String id, String idToken, String displayName, String email) {
        this.id = id;
        this.idToken = idToken;
        this.displayName = displayName;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
