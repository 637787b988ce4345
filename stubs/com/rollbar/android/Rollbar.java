// Stand-in for the Rollbar error reporter: reports go to android.util.Log.
package com.rollbar.android;

import android.content.Context;
import android.util.Log;

public class Rollbar {
    private static final String TAG = "Rollbar";
    private static Rollbar instance;
    private String person;

    /**
     * All three arguments are ignored here, so no report leaves the device.
     */
    public static Rollbar init(Context context, String accessToken, String environment) {
        if (instance == null) instance = new Rollbar();
        return instance;
    }

    public static Rollbar instance() {
        return instance;
    }

    public void setPersonData(String id, String username, String email) {
        person = id + "/" + username + "/" + email;
    }

    public void error(String message) {
        Log.e(TAG, "[" + person + "] " + message);
    }

    public void error(Throwable error, String message) {
        Log.e(TAG, "[" + person + "] " + message, error);
    }
}
