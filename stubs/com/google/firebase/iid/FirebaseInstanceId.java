// Stand-in for Firebase Instance ID: a per-install token, a random UUID made on first use and kept for the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        if (token == null) token = "fcm-" + UUID.randomUUID();
        return token;
    }
}
