/*
 * Signs the user out of the app and its connected services, and can force that sign-out once per
 * device. logoutIfNeeded compares a version number kept in the default shared preferences with
 * CURRENT_LOGOUT_VERSION. It runs logout when the stored number is lower, then records the current
 * number. logout notifies the server, signs out of Facebook, clears the stored preferences, drops
 * the chat client, signs out of Google and deletes the locally stored user.
 */
package org.altano.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.altano.app.AppController;
import org.altano.app.models.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogoutHelper {

    private static final int NO_VERSION = -1;
    /**
     * Raising this number makes every device whose stored value is lower log out once more on its
     * next logoutIfNeeded call.
     */
    private static final int CURRENT_LOGOUT_VERSION = 1;
    private static final String VERSION_KEY = "VERSION_KEY";

    /**
     * Example: on a fresh install the key is absent, so -1 < 1 triggers logout, then 1 is written
     * and later calls skip the logout; the version is written whether or not a logout ran.
     */
    public static void logoutIfNeeded(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int loggedVersion = prefs.getInt(VERSION_KEY, NO_VERSION);
        if (loggedVersion < CURRENT_LOGOUT_VERSION) {
            logout(context);
        }
        prefs.edit().putInt(VERSION_KEY, CURRENT_LOGOUT_VERSION).apply();
    }

    /**
     * The token is read before the preferences are cleared, since clearing them would lose it; the
     * server call is fire-and-forget with empty callbacks, so its outcome does not affect the
     * local logout.
     */
    public static void logout(Context context) {
        String myAuthToken = Utilities.getInstance(context).getStringPreferences("userAccessToken");
        if (myAuthToken != null) {
            Call<Void> logOutCall = AppController.getApiService().putLogout(myAuthToken);
            logOutCall.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {

                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {

                }
            });
        }
        // Logout from facebook login.
        User thisUser = Util.getUserData();
        // Facebook logout runs only for a stored user with a non-empty Facebook id and only when a
        // network connection is reported.
        if (thisUser != null && !thisUser.getFacebookId().equals("") && Util.isConnectingToInternet(context)) {
            LoginManager.getInstance().logOut();
        }

        // Clear all shared preferences
        Utilities.getInstance(context).clearAllSharedPreferences();
        // With the client set to null, Util.initTwilioChatClient will build a fresh client on the
        // next sign-in, because it only creates one when none is held.
        AppController.getInstance().setChatClient(null);
        signOutGoogle(context);

        try {
            // Passing null makes setUserData delete the stored user without writing a new one; any
            // exception here is ignored so logout still completes.
            Util.setUserData(null);
        } catch (Exception e) {

        }
    }

    /**
     * Builds a client with default sign-in options only to call signOut; the returned task is not
     * awaited.
     */
    private static void signOutGoogle(Context context) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, gso);
        googleSignInClient.signOut();
    }
}
