// Stand-in for the Facebook callback manager: hands a login result Intent to the registered login callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private FacebookCallback<LoginResult> loginCallback;

    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    /**
     * Reads the outcome from the plain extras that LoginManager.resultIntent sets, not from the
     * result that the real SDK's login activity returns.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || loginCallback == null) return false;
        String token = data == null ? null : data.getStringExtra(LoginManager.EXTRA_TOKEN);
        if (data != null && data.hasExtra(LoginManager.EXTRA_ERROR)) {
            loginCallback.onError(new FacebookException(data.getStringExtra(LoginManager.EXTRA_ERROR)));
        } else if (resultCode != Activity.RESULT_OK || token == null) {
            loginCallback.onCancel();
        } else {
            loginCallback.onSuccess(new LoginResult(new AccessToken(token,
                    data.getStringExtra(LoginManager.EXTRA_USER_ID),
                    data.getStringExtra(LoginManager.EXTRA_NAME),
                    data.getStringExtra(LoginManager.EXTRA_EMAIL))));
        }
        return true;
    }
}
