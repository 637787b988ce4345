// Stand-in for the Facebook login manager: no network; the host (a test) answers the started login Intent.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 7001;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_TOKEN = "fb.token", EXTRA_USER_ID = "fb.userId", EXTRA_NAME = "fb.name",
            EXTRA_EMAIL = "fb.email", EXTRA_ERROR = "fb.error";
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Starts ACTION_LOGIN for result under REQUEST_CODE, with the permissions as a string list extra. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
    }

    public void logOut() {
    }

    /** Test hook: the result Intent (with RESULT_OK) of a successful login. */
    public static Intent resultIntent(String token, String userId, String name, String email) {
        return new Intent().putExtra(EXTRA_TOKEN, token).putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_NAME, name).putExtra(EXTRA_EMAIL, email);
    }

    /** Test hook: the result Intent of a cancelled login (hand it back with RESULT_CANCELED). */
    public static Intent cancelIntent() {
        return new Intent();
    }
}
