/*
 * Runs an ambassador sign-up flow in a WebView. onCreate reads an optional "user" extra, shows a
 * loading dialog, sets up the WebView client and toolbar, and stores the saved access token as a
 * request header before loading the start page. Pages ask for the next step by navigating to URLs
 * that contain oz: markers. The WebViewClient catches these and loads the questionnaire or result
 * page with the same header, shows a toast, opens the contribution screen, or runs a finishing
 * step. That step ends on ProfileActivity at its availability destination.
 */
package org.altano.app.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.altano.app.AppController;
import org.altano.app.R;
import org.altano.app.models.Error;
import org.altano.app.models.User;
import org.altano.app.utils.Constants;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AmbassadorVerificationActivity extends AppCompatActivity implements View
        .OnClickListener, Constants {
    /**
     * Header map sent with the start, questionnaire and result page loads. Links followed through
     * the fallback branch of shouldOverrideUrlLoading load without it.
     */
    private final Map<String, String> extraHeaders = new HashMap<>();
    /**
     * Shown in onCreate and again by hitUserRoleRequest. It is dismissed once page progress passes
     * 95 or a server reply or failure arrives.
     */
    private Dialog progressBar;
    private WebView webView;
    private String url;
    private TextView tvTitle;
    private ImageView ivBack;
    /**
     * Stays empty unless the launching intent carried a non-null "user" string. An empty value
     * picks the local-only congratulations path, and any other value picks the server request.
     */
    private String userBecommingAmbassador = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_ambassador_verification);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Only a non-null extra replaces the empty default, so the later equals("") checks
            // never run on null.
            if (bundle.getString("user") != null) {
                userBecommingAmbassador = bundle.getString("user");
            }
        }
        // Start page of the flow. The token header is added to extraHeaders before this page is
        // loaded at the end of onCreate.
        url = "https://app.example/mobile/becomeambassador";
        progressBar = Util.loadingDialog(this);
        progressBar.show();
        // initialize must run before loadUrl because loadUrl uses webView, and initializeToolbar
        // must run before clickListeners because clickListeners needs ivBack.
        initialize();
        initializeToolbar();
        clickListeners();
        // The header has to be in the map before loadUrl, or the first page request would go out
        // without the token.
        extraHeaders.put("access_token", Utilities.getInstance(getApplicationContext()).getStringPreferences
                ("userAccessToken"));

        loadUrl();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    private void setTitle(String title) {
        tvTitle.setText(title);
    }

    private void initialize() {
        webView = findViewById(R.id.webview);
        // Each intercepted URL containing an oz: marker runs a native step instead of loading.
        // When online, any other URL loads in this same view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                resend.sendToTarget();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Util.isConnectingToInternet(getApplicationContext())) {
                    // oz:become_ambassador moves to the questionnaire page, and oz:quessionare
                    // moves from there to the result page, both with the token header.
                    if (request.getUrl().toString().contains("oz:become_ambassador")) {
                        loadQuestions();
                        return true;
                    } else if (request.getUrl().toString().contains("oz:quessionare")) {
                        loadConguratulation();
                        return true;
                    } else if (request.getUrl().toString().contains("oz:failed")) {
                        Util.showToastMsg(getApplicationContext(), "Wrong answer, " +
                                "please try again ...");
                        return true;
                    } else if (request.getUrl().toString().contains("oz:select")) {
                        Util.showToastMsg(getApplicationContext(), "Please answer all the " +
                                "questions");
                        return true;
                    } else if (request.getUrl().toString().contains("oz:congratulation")) {
                        if (!userBecommingAmbassador.equals("")) {
                            congratulations(userBecommingAmbassador);
                        } else {
                            congratulations();
                        }
                        return true;
                    } else if (request.getUrl().toString().contains("oz:contribute")) {
                        Intent intent = new Intent(getApplicationContext(),
                                StripeAmountActivity.class);
                        startActivity(intent);
                        return true;
                    } else {
                        // Ordinary links load here without extraHeaders.
                        view.loadUrl(request.getUrl().toString());
                    }
                } else {
                    Util.showToastMsg(getApplicationContext(), "Please make sure your device " +
                            "is connected with internet.");
                }
                // Every branch returns true, offline included, so the WebView never handles a
                // navigation on its own. When offline, nothing loads and only the toast appears.
                return true;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (Util.isConnectingToInternet(getApplicationContext())) {
                    if (url.contains("oz:become_ambassador")) {
                        loadQuestions();
                        return true;
                    } else if (url.contains("oz:quessionare")) {
                        loadConguratulation();
                        return true;
                    } else if (url.contains("oz:failed")) {
                        Util.showToastMsg(getApplicationContext(), "Wrong answer, " +
                                "please try again ...");
                        return true;
                    } else if (url.contains("oz:congratulation")) {
                        if (!userBecommingAmbassador.equals("")) {
                            congratulations(userBecommingAmbassador);
                        } else {
                            congratulations();
                        }
                        return true;
                    } else if (url.contains("oz:contribute")) {
                        Intent intent = new Intent(getApplicationContext(),
                                StripeAmountActivity.class);
                        startActivity(intent);
                        return true;
                    } else if (url.contains("oz:select")) {
                        Util.showToastMsg(getApplicationContext(), "Please answer all the " +
                                "questions");
                        return true;
                    } else {
                        view.loadUrl(url);
                    }
                } else {
                    Util.showToastMsg(getApplicationContext(), "Please make sure your device" +
                            " is connected with internet.");
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The toolbar title follows each loaded page's title and replaces the string set
                // in initializeToolbar.
                setTitle(view.getTitle());
            }
        });
    }

    private void initializeToolbar() {
        tvTitle = (TextView) findViewById(R.id.tvToolbarTitle);
        tvTitle.setText(R.string.ambassador_program_title);
        tvTitle.setVisibility(View.VISIBLE);
        ivBack = (ImageView) findViewById(R.id.ivToolbarBack);
        ivBack.setVisibility(View.VISIBLE);
    }

    private void clickListeners() {
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == ivBack) {
            // Toolbar back steps through WebView history first and closes the screen only at the
            // first page, the same as onBackPressed.
            if (webView.canGoBack() == true) {
                webView.goBack();
            } else {
                finish();
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadUrl() {
        // The view stays hidden behind the loading dialog until progress passes 95, so a
        // half-drawn page is not shown.
        webView.setVisibility(View.INVISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url, extraHeaders);
        // The chrome client is set right after the load starts, and progress callbacks for this
        // and later page loads go to it.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Values 96 through 100 each pass this check, so dismiss and setVisibility can run
                // several times per page. Dismissing a dialog that is no longer showing does
                // nothing.
                if (progress > 95) {
                    progressBar.dismiss();
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    private void loadQuestions() {
        webView.loadUrl("https://app.example/mobile/quessionarepage", extraHeaders);
    }

    private void loadConguratulation() {
        webView.loadUrl("https://app.example/mobile/congratulationpage", extraHeaders);
    }

    /**
     * Local-only path: it flags the stored user as verified without a server call. It then clears
     * the task so Back cannot return here, and opens the profile at DESTINATION_AVAILABILITY.
     */
    private void congratulations() {
        User user = Util.getUserData();
        // mark the stored user as verified
        user.setIsverified();
        Util.setUserData(user);
        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(ProfileActivity.DESTINATION_EXTRA, ProfileActivity.DESTINATION_AVAILABILITY);
        startActivity(intent);
        finish();
    }

    /**
     * Chosen when a "user" extra was present. It hands off to the server request instead of the
     * local flag.
     */
    private void congratulations(String id) {
        hitUserRoleRequest();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks the server to make the user behind the stored token an ambassador. When offline, it
     * returns before the dialog is shown, so nothing needs dismissing.
     */
    private void hitUserRoleRequest() {
        if (!Util.isConnectingToInternet(this)) {
            Util.showToastMsg(getApplicationContext(), "Please make sure your device is " +
                    "connected with internet.");
            return;
        }
        progressBar.show();
        String userAccessToken =
                Utilities.getInstance(getApplicationContext()).getStringPreferences("userAccessToken");
        // The token is read again from preferences at call time rather than taken from
        // extraHeaders.
        AppController.getApiService().makeUserAnAmbassador(userAccessToken).enqueue(new Callback<User>() {
            @Override
            public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                progressBar.dismiss();
                User user = response.body();
                ResponseBody reason = response.errorBody();
                // The 5xx check comes first, so a server error shows this toast even when it has
                // an error body. For example, a 503 never reaches Error.fromErrorBody.
                if (response.code() >= 500) {
                    Util.showToastMsg(AmbassadorVerificationActivity.this, "Something went wrong, server not responding");
                } else if (response.isSuccessful() && user != null) {
                    // The returned user's token replaces the stored one before the profile opens,
                    // so later reads of "userAccessToken" get the new value.
                    Utilities.getInstance(AmbassadorVerificationActivity.this).saveStringPreferences("userAccessToken", user.getAccessToken());
                    Util.setUserData(user);
                    // Unlike the local path, no task-clearing flags are set, and finish removes
                    // only this screen.
                    Intent intent = new Intent(AmbassadorVerificationActivity.this, ProfileActivity.class);
                    intent.putExtra(ProfileActivity.DESTINATION_EXTRA, ProfileActivity.DESTINATION_AVAILABILITY);
                    startActivity(intent);
                    finish();
                } else if (reason != null) {
                    Error error = Error.fromErrorBody(reason);
                    if (error != null)
                        Util.showToastMsg(AmbassadorVerificationActivity.this, error.getError());
                    else
                        Util.showToastMsg(AmbassadorVerificationActivity.this, "Something went wrong");
                } else {
                    Util.showToastMsg(AmbassadorVerificationActivity.this, "Something went wrong");
                }
            }

            @Override
            public void onFailure(@NonNull Call<User> call, Throwable t) {
                // Covers network errors and responses that could not be converted. Dismissing the
                // dialog makes the screen usable again.
                progressBar.dismiss();
                Util.showToastMsg(getApplicationContext(), "Something went wrong, server not responding");
            }
        });
    }
}
