/*
 * Shows the donation page in a WebView, loaded with the user's access token sent as a request
 * header. The WebViewClient intercepts every navigation and loads nothing more in the WebView
 * itself. When the target URL contains "oz:congratulation", a donation is logged to analytics and
 * the screen closes. A loading dialog is shown from onCreate until page progress passes 90. The
 * toolbar arrow only closes the activity.
 */
package org.altano.app.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;

import org.altano.app.R;
import org.altano.app.utils.AnalyticsManager;
import org.altano.app.utils.Constants;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;

public class StripeAmountActivity extends AppCompatActivity
		implements View.OnClickListener, Constants {

	private ImageView ivBack;
	private WebView webViewIdMe;
	private Dialog progressBar;
	/**
	 * Filled in onCreate before loadUrl, so the first page request carries the token.
	 */
	private final Map<String, String> extraHeaders = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		setContentView(R.layout.activity_about_idme);

		progressBar = Util.loadingDialog(this);
		// Shown before the WebView is set up; the progress callback in loadUrl dismisses it.
		progressBar.show();

        /* Initialization */
		initialize();
        /* Initialization of Toolbar */
		initializeToolbar();
        /* Assigning click listeners to buttons */
		clickListeners();

		// Sent under the header name "access_token"; the WebView sends extra headers only with
		// this initial load.
		extraHeaders.put(
				"access_token",
				Utilities.getInstance(getApplicationContext()).getStringPreferences(
						"userAccessToken"));

		/* URL Loading mechanism */
		loadUrl();

	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	private void initialize() {
		webViewIdMe = findViewById(R.id.wvIdMe);

		webViewIdMe.setWebViewClient(new WebViewClient() {

			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				// Resubmits form data straight away, without asking the user.
				resend.sendToTarget();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {
				// Both overloads keep the same rule: the newer one receives a WebResourceRequest
				// and the older one a plain string, depending on the platform version.
				if (url.getUrl().toString().contains("oz:congratulation")) {
					congratulations();
				}

				// Returning true keeps the WebView from loading the URL itself
				return true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Same marker check as the request-based overload above.
				if (url.contains("oz:congratulation")) {
					congratulations();
				}

				// Returning true keeps the WebView from loading the URL itself
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				// Sets the activity title to the page title; the toolbar text keeps the title set
				// in initializeToolbar.
				StripeAmountActivity.this.setTitle(view.getTitle());
			}

		});

	}

	/**
	 * Method used to initialize toolbar.
	 */
	private void initializeToolbar() {
		TextView tvTitle = findViewById(R.id.tvToolbarTitle);
		tvTitle.setText(getString(R.string.title_donate));
		tvTitle.setVisibility(View.VISIBLE);

		ivBack = findViewById(R.id.ivToolbarBack);
		ivBack.setVisibility(View.VISIBLE);
	}

	/**
	 * Method used to assign click listeners
	 */
	private void clickListeners() {
		ivBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// Compares by identity with the stored back arrow, the only view given this listener.
		if (v == ivBack) {
			finish();
		}

	}

	@SuppressWarnings("deprecation")
	private void loadUrl() {
		webViewIdMe.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {

				// For example, progress 91 dismisses the dialog and shows the WebView, while 90
				// leaves both as they are.
				if (progress > 90) {
					progressBar.dismiss();
					webViewIdMe.setVisibility(View.VISIBLE);
				}

			}
		});
		webViewIdMe.loadUrl("https://portal.example/mobile/stripegetamount",
				extraHeaders);
		// JavaScript is enabled so that the donation page scripts can run.
		webViewIdMe.getSettings().setJavaScriptEnabled(true);
		webViewIdMe.setHorizontalScrollBarEnabled(false);
		webViewIdMe.getSettings().setSaveFormData(false);
		// Cache, history and form data are cleared, and all cookies are removed below, so no
		// earlier session data is kept; the header carries the token instead.
		webViewIdMe.clearCache(true);
		webViewIdMe.clearHistory();
		webViewIdMe.clearFormData();

		// CookieSyncManager is created first, as older platform versions need it before
		// CookieManager is used.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

	}

	private void congratulations() {
		// Logs the donation, then closes the screen.
		AnalyticsManager.sharedInstance.logUserDonatedContribution();
		finish();
	}

}
