/*
 * Signs the user in by one of three routes: an emailed sign-in link, Google, or Facebook. The
 * email route spans two launches. The typed address is sent with sendMagicLink and saved under
 * "userEmail" once the request succeeds, and the "code" query parameter that later arrives in the
 * activity's data URI is validated together with that saved address. Each route ends in a Retrofit
 * call for a User, handled by the one callback from getLoginCallback, which stores the session
 * values in preferences, starts a Twilio chat-token request and hands off through signIn. The
 * Firebase token cached in deviceId goes with every login request. If preferences already mark the
 * user as logged in, any launch or new intent goes straight to signIn.
 */
package org.altano.app.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ErrorInfo;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Arrays;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.altano.app.ApiResponse.TwilioChatTokenResponse;
import org.altano.app.ApiResponse.v2.MagicLinkResponse;
import org.altano.app.AppController;
import org.altano.app.R;
import org.altano.app.models.User;
import org.altano.app.utils.AnalyticsManager;
import org.altano.app.utils.Constants;
import org.altano.app.utils.PromptManager;
import org.altano.app.utils.StatusCode;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignInActivity extends AppCompatActivity implements View.OnClickListener, Constants {

    /**
     * Request code that sends a result to the Google branch of onActivityResult; every other
     * request code is forwarded to the Facebook callback manager.
     */
    private static final int REQUEST_CODE_GOOGLE = 2124;
    private static final String TAG = SignInActivity.class.getSimpleName();

    /**
     * Bound by ButterKnife in onCreate and set back to null by unbinder in onDestroy.
     */
    @BindView(R.id.email) EditText etEmail;
    private CallbackManager callbackManager;
    /**
     * Loading dialog shown when a login request starts and dismissed by the response callbacks.
     */
    private Dialog progressBar;
    /**
     * Firebase token sent with each login request; a null or empty value makes the Google,
     * Facebook and magic-link requests fetch it again first.
     */
    private String deviceId = "";
    /**
     * Twilio chat token set by hitTwilioChatTokenRequest and read by createChatClient.
     */
    private String accessToken = "";
    /**
     * Filled by validateFields for the email route, or from the Facebook profile response for the
     * Facebook route.
     */
    private String mEmail;
    /**
     * Lets a cancelled Facebook login be retried automatically once; it turns false after the
     * first retry.
     */
    private boolean isFirstLogin = true;
    private String mName;
    private String fbAccessToken;
    private String fbUserId;
    /**
     * Version string sent to the server with every login and magic-link request.
     */
    private String versionName = "1.3.3";
    private Unbinder unbinder;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_sign_in);
        // Must follow setContentView, because binding looks up etEmail and the buttons in the
        // inflated layout.
        unbinder = ButterKnife.bind(this);
        initData();
        updateDeviceId();
        // Runs last because validateCode needs the progressBar made by initData and sends the
        // deviceId set by updateDeviceId.
        checkForCodeToValidate(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-checks when a running instance gets a new intent, so a sign-in link opened while this
        // screen exists is still validated.
        checkForCodeToValidate(intent);
    }

    /**
     * Used to determine if we this activity was called from a app link
     * (specifically from validation of sign-on code)
     * @param intent the intent that started this activity
     * @return Return true if the user is already logged in or we found a sign-on code to validate
     */
    private boolean checkForCodeToValidate(Intent intent) {
        // The flag is set by the login callback after a successful response, so a logged-in user
        // never has a code validated again.
        if (Utilities.getInstance(getApplicationContext()).getBooleanPreferences("isUserLogedIn")) {
            signIn();
            return true;
        } else {
            Uri data = intent.getData();
            // For example, a URI ending in ?code=abc leads to validateCode("abc"); a URI without
            // the parameter, or no URI, returns false and leaves the screen open.
            if (data != null && data.getQueryParameter("code") != null) {
                validateCode(data.getQueryParameter("code"));
                return true;
            } else {
                return false;
            }
        }
    }

    @Override protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that view inflation for this activity passes through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void initData() {
        /* callback manager is used for Facebook sign in to handle responses returned to us from
           Facebook when the user logs in.
           Static call to create facebook callback manager */
        callbackManager = CallbackManager.Factory.create();

        /* Create progress bar which will be shown when user try to login to the application */
        progressBar = Util.loadingDialog(this);
    }

    private void signIn() {
        // Shared exit for both the already-logged-in check and a successful login response.
        PromptManager.showNextPromptOrHomeScreenAndFinish(this);
    }

    /**
     * Method to get device ID
     **/
    private void updateDeviceId() {
        try {
            // The token can be null if Firebase has not produced one yet; that null is saved as
            // is, and later requests try again. An exception is only logged and leaves deviceId
            // unchanged.
            deviceId = FirebaseInstanceId.getInstance().getToken();
            Utilities.getInstance(this).saveStringPreferences("fcmDeviceId", deviceId);
        } catch (Exception e) {
            Log.e("Exception getDeviceId", e.toString());
        }
    }

    @OnClick({ R.id.btnSignin,
                 R.id.btnFB,
                 R.id.btnGoogle,
                 R.id.termsAndConditionsTextView
        }) @Override public void onClick(View view) {
        // Checked before every button, the terms link included, so with no connection only the
        // toast appears.
        if (!Util.isConnectingToInternet(this)) {
            Util.showToastMsg(getApplicationContext(),
                    "Please make sure your device is connected with internet.");
            return;
        }
        switch (view.getId()) {
            case R.id.btnGoogle:
                launchGoogleSignIn();
                break;
            case R.id.termsAndConditionsTextView:
                startActivity(new Intent(getApplicationContext(), TermsAndConditionsActivity.class));
                // This activity is finished here, so it is not kept below the terms screen.
                finish();
                break;
            case R.id.btnFB:
                loginWithFacebook();
                break;
            case R.id.btnSignin:
                // Only the email route checks input here; the Google and Facebook routes take the
                // address from the provider.
                if (validateFields()) {
                    hitLoginRequest();
                }
                break;
        }
    }

    private boolean validateFields() {
        // Kept in mEmail so that the magic-link callback saves and shows the same address.
        mEmail = etEmail.getText().toString();

        // On an invalid address the toast is shown and no request is sent.
        if (!Util.isValidEmail(mEmail)) {
            Util.showToastMsg(this, getString(R.string.enter_valid_email));
            return false;
        }

        return true;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_GOOGLE) {
            // The Facebook SDK delivers its login result only when the activity result is passed
            // to callbackManager.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when the Google sign-in did not succeed; the error
                // is only logged, and the screen stays as it was.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                loginWithGoogle(account);
            } catch (ApiException ex) {
                Log.e(TAG, "Google threw api ex while accessing account ", ex);
            }
        }
    }

    private void loginWithGoogle(GoogleSignInAccount account) {
        String email = account.getEmail();
        String name = account.getDisplayName();
        String idToken = account.getIdToken();
        String id = account.getId();

        progressBar.show();

        // Same fallback as in the other request methods: fetch the Firebase token again if it is
        // still missing.
        if (deviceId == null || deviceId.equalsIgnoreCase("")) {
            updateDeviceId();
        }
        // The Google and magic-link routes use getApiServiceV2, while Facebook login and the chat
        // token use getApiService.
        Call<User> loginCall = AppController.getApiServiceV2()
                .performGoogleLogin(
                        id,
                        idToken,
                        "Android",
                        deviceId,
                        versionName,
                        name,
                        email
                );
        // The label is passed on so that a 201 response is logged as a new account created with
        // Google.
        loginCall.enqueue(getLoginCallback("GOOGLE"));
    }

    private void loginWithFacebook() {
        try {

            // static function to specify the requested permissions
            LoginManager.getInstance()
                    .logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));

            // registering the callback which handles the result of the Facebook login
            LoginManager.getInstance()
                    .registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override public void onSuccess(LoginResult loginResult) {
                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override public void onCompleted(JSONObject object,
                                                GraphResponse response) {
                                            try {
                                                // getString throws JSONException when a field such
                                                // as email is absent; then only the stack trace is
                                                // printed and no login request is sent.
                                                mEmail = object.getString("email");
                                                mName = object.getString("name");
                                                // Copied into fields because hitFacebookLoginRequest
                                                // reads the token, id, name and email from them.
                                                fbUserId = loginResult.getAccessToken().getUserId();
                                                fbAccessToken =
                                                        loginResult.getAccessToken().getToken();
                                                hitFacebookLoginRequest();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                            Bundle parameters = new Bundle();
                            // Asks for a wide set of profile fields, but the callback above reads
                            // only email and name.
                            parameters.putString("fields",
                                    "id,name,email,gender,birthday,picture.type(large),cover,age_range");
                            request.setParameters(parameters);
                            request.executeAsync();
                        }

                        @Override public void onCancel() {
                            // Logs out, then retries the login once; isFirstLogin is cleared after
                            // the retry so that a second cancel ends the flow.
                            LoginManager.getInstance().logOut();
                            if (isFirstLogin) {
                                loginWithFacebook();
                                isFirstLogin = false;
                            }
                        }

                        @Override public void onError(FacebookException error) {
                            // An error is only logged; no dialog has been shown at this point, so
                            // there is nothing to dismiss.
                            Log.e("Error", error.toString());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void launchGoogleSignIn() {
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(
                this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestProfile()
                        .requestIdToken("YOUR_WEB_CLIENT_ID.apps"
                                + ".googleusercontent.com")
                    .build()
        );
        // The result comes back through onActivityResult under REQUEST_CODE_GOOGLE.
        startActivityForResult(googleSignInClient.getSignInIntent(), REQUEST_CODE_GOOGLE);
    }

    private void hitLoginRequest() {
        progressBar.show();

        /* in case firebase did not return a device token, get it now */
        if (deviceId == null || deviceId.equalsIgnoreCase("")) {
            updateDeviceId();
        }

        // This only asks the server to email a sign-in link; the login itself happens later in
        // validateCode, when the link reopens this activity.
        Call<MagicLinkResponse> loginCall = AppController.getApiServiceV2()
                .sendMagicLink(mEmail, deviceId, versionName, "Android");
        loginCall.enqueue(getMagicLinkCallback());
    }

    private void hitFacebookLoginRequest() {
        progressBar.show();

        /* in case firebase did not return a device token, get it now */
        if (deviceId == null || deviceId.equalsIgnoreCase("")) {
            updateDeviceId();
        }

        // Uses getApiService, unlike the Google and code-validation requests, which use
        // getApiServiceV2.
        Call<User> loginCall = AppController.getApiService()
                .performFacebookLogin(fbUserId, fbAccessToken, "Android", deviceId, versionName,
                        mName, mEmail);
        loginCall.enqueue(getLoginCallback("FACEBOOK"));
    }

    private Callback<MagicLinkResponse> getMagicLinkCallback() {
        return new Callback<MagicLinkResponse>() {
            @Override public void onResponse(Call<MagicLinkResponse> call,
                    Response<MagicLinkResponse> response) {
                if (response.isSuccessful()) {
                    // Saved to preferences so that validateCode can pair the address with the
                    // code, even if the link opens in a new instance.
                    Utilities.getInstance(SignInActivity.this)
                            .saveStringPreferences("userEmail", mEmail);
                    showEmailIncomingDialog(mEmail);
                } else {
                    Util.showToastMsg(
                            SignInActivity.this,
                            "Something went wrong, server not responding"
                    );
                }
                // Dismissed after either branch, so the dialog never stays up after a reply.
                progressBar.dismiss();
            }

            @Override public void onFailure(Call<MagicLinkResponse> call, Throwable t) {
                Log.e(TAG, "While asking server to send magic link", t);
                progressBar.dismiss();
                Util.showToastMsg(
                        SignInActivity.this,
                        "Something went wrong, server not responding"
                );
            }
        };

    }

    private Callback<User> getLoginCallback(final String loginMethod) {
        return new Callback<User>() {
            @Override public void onResponse(Call<User> call, Response<User> response) {

                // Dismissed first so that every branch below leaves the dialog closed.
                progressBar.dismiss();
                User user = response.body();
                ResponseBody errorBody = response.errorBody();

                // Server errors are checked before success. For example, 503 gives the server
                // toast, 201 with a body logs a new account and then logs in, and 400 with an
                // error body shows the server's message.
                if (response.code() >= 500) {
                    Util.showToastMsg(SignInActivity.this,
                            "Something went wrong, server not responding");
                } else if (response.isSuccessful() && user != null) {
                    // 201 is taken to mean the server created a new account; 200 means an existing
                    // one.
                    if (response.code() == 201) {
                        AnalyticsManager.sharedInstance.logNewAccountCreated(loginMethod);
                    }
                    // Stored before hitTwilioChatTokenRequest, which reads userAccessToken and
                    // twilioIdentity back from preferences.
                    Utilities.getInstance(SignInActivity.this)
                            .saveBooleanPreferences("isUserLogedIn", true);
                    Utilities.getInstance(SignInActivity.this)
                            .saveStringPreferences("userAccessToken", user.getAccessToken());
                    Utilities.getInstance(SignInActivity.this)
                            .saveStringPreferences("twilioIdentity", user.getTwilioIdentity());
                    Utilities.getInstance(SignInActivity.this)
                            .saveStringPreferences("userEmail", user.getEmail());

                    Util.setUserData(user);
                    hitTwilioChatTokenRequest();
                    // signIn does not wait for the chat token; that request carries on in the
                    // background.
                    signIn();
                } else if (errorBody != null) {
                    // fromErrorBody may return null, which falls back to a generic message.
                    org.altano.app.models.Error error =
                            org.altano.app.models.Error.fromErrorBody(errorBody);
                    if (error != null) {
                        Util.showToastMsg(SignInActivity.this, error.getError());
                    } else {
                        Util.showToastMsg(SignInActivity.this, "Something went wrong");
                    }
                } else {
                    Util.showToastMsg(SignInActivity.this, "Something went wrong");
                }
            }

            @Override public void onFailure(Call<User> call, Throwable t) {
                progressBar.dismiss();
                Util.showToastMsg(getApplicationContext(),
                        "Something went wrong, server not responding");
            }
        };
    }

    private void hitTwilioChatTokenRequest() {

        // With no connection, no token is requested and no chat client is created, and no message
        // is shown.
        if (!Util.isConnectingToInternet(this)) {
            return;
        }

        String userAccessToken =
                Utilities.getInstance(this).getStringPreferences("userAccessToken");
        String twilioIdentity = Utilities.getInstance(getApplicationContext())
                .getStringPreferences("twilioIdentity");

        Call<TwilioChatTokenResponse> myCall = AppController.getApiService()
                .getTwilioChatToken(userAccessToken, twilioIdentity);

        myCall.enqueue(new Callback<TwilioChatTokenResponse>() {
            @Override
            public void onResponse(Call<TwilioChatTokenResponse> call,
                    Response<TwilioChatTokenResponse> response) {

                // A 401 shows the unauthorized message. Any other status reads the body; a null
                // body throws inside the try and is only logged.
                if (response.code() == 401) {
                    Util.showToastMsg(getApplicationContext(),
                            getString(R.string.error_unauthorized));
                } else {
                    try {
                        if (response.body().getResponseCode() == StatusCode.SUCCESS) {

                            // Kept in the field because createChatClient reads accessToken rather
                            // than taking a parameter.
                            accessToken = response.body().getChatToken().getTwilioChatToken();
                            Utilities.getInstance(getApplicationContext())
                                    .saveStringPreferences("twilioAccessToken", accessToken);
                            createChatClient();
                        }
                    } catch (Exception e) {
                        Log.e("Token Exception", e.getMessage());
                    }
                }
            }

            // Network failures are ignored; login has already gone on through signIn.
            @Override public void onFailure(Call<TwilioChatTokenResponse> call, Throwable t) {

            }
        });
    }

    private void createChatClient() {
        try {
            // The client is always created for the "us1" region.
            final ChatClient.Properties properties =
                    new ChatClient.Properties.Builder().setRegion("us1").createProperties();

            ChatClient.create(getApplicationContext(), accessToken, properties,
                    new CallbackListener<ChatClient>() {
                        @Override
                        public void onSuccess(ChatClient chatClient) {
                            // Handed to AppController rather than kept here, so the client is held
                            // outside this activity.
                            AppController.getInstance().setChatClient(chatClient);
                        }

                        @Override
                        public void onError(ErrorInfo errorInfo) {
                            super.onError(errorInfo);
                            // A chat client error is only logged; the login itself is not
                            // affected.
                            Log.e("Error Callback", errorInfo.toString());
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "While creating the chat client", e);
        }
    }

    private void validateCode(String code) {
        // Dismissed by the login callback when the validation response or failure arrives.
        progressBar.show();
        // The address saved by the magic-link callback when the link was requested; the server
        // checks the code against it.
        String email =
                Utilities.getInstance(this).getStringPreferences("userEmail");
        Call<User> loginCall = AppController.getApiServiceV2()
                .validateCode(email, code, deviceId, versionName, "Android");
        loginCall.enqueue(getLoginCallback("EMAIL"));
    }

    private void showEmailIncomingDialog(String email) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_signup, null);
        TextView tvSave = dialogView.findViewById(R.id.tvSave);
        dialogBuilder.setView(dialogView);
        TextView message = dialogView.findViewById(R.id.emailDialogMessageTV);
        // The dialog message is formatted with the address the link was sent to.
        message.setText(getString(R.string.email_dialog_message, email));
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        // Not cancelable, so only the tvSave view closes the dialog.
        alertDialog.setCancelable(false);

        tvSave.setOnClickListener(v -> alertDialog.dismiss());
    }

    @Override protected void onDestroy() {
        // Unbinding before super.onDestroy clears etEmail and detaches the button listeners from
        // this activity.
        unbinder.unbind();
        super.onDestroy();
    }
}
