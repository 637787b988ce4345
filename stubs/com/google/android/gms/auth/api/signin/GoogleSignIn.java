// Stand-in for Google sign-in: the sign-in result Intent carries the account as extras; no Play services.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_ID = "gsi.id", EXTRA_TOKEN = "gsi.idToken", EXTRA_NAME = "gsi.name", EXTRA_EMAIL = "gsi.email";

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** A missing Intent or account fails with ApiException(CANCELED). */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_EMAIL)));
    }

    /** Test hook: the result Intent (hand it back with RESULT_OK) of a successful sign-in. */
    public static Intent resultIntent(String id, String idToken, String displayName, String email) {
        return new Intent().putExtra(EXTRA_ID, id).putExtra(EXTRA_TOKEN, idToken)
                .putExtra(EXTRA_NAME, displayName).putExtra(EXTRA_EMAIL, email);
    }
}
