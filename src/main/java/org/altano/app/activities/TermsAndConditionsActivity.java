/*
 * Shows the terms and conditions page in a WebView. The address is built from pageURL with the
 * user's access token added as a query parameter. A loading dialog stays up until page progress
 * passes 95. The toolbar arrow and the system back button both close the screen the same way.
 */
package org.altano.app.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.altano.app.R;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;

public class TermsAndConditionsActivity extends AppCompatActivity
        implements View.OnClickListener {

    private WebView webView;
    private Dialog progressBar;
    private ImageView ivBack;
    private String title;
    /**
     * Base address; loadUrl adds the page path and the token to it.
     */
    private String pageURL = "https://portal.example/mobile/";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_terms_and_conditions);

        /* Initialization of Toolbar */
        initializeToolbar();

		/* Initializing Click events of Toolbar */
        initializeClickListeners();

        initialize();

		/* URL Loading mechanism */
        loadUrl();

    }

    private void initialize() {
        // The dialog made in initializeToolbar is shown until the page load passes the threshold
        // below.
        progressBar.show();
        webView = findViewById(R.id.webView);
        webView.setHorizontalScrollBarEnabled(false);


        webView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {

                // For example, progress 96 dismisses the dialog and shows the WebView; 95 does
                // not.
                if (progress > 95) {
                    progressBar.dismiss();
                    webView.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * Method used to initialize toolbar.
     */
    private void initializeToolbar() {
        TextView tvTitle = findViewById(R.id.tvToolbarTitle);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.terms_and_conditions);
        // Text and back arrow are set to the blue variants for this screen.
        tvTitle.setTextColor(getResources().getColor(R.color.oz_blue));

        ivBack = findViewById(R.id.ivToolbarBack);
        ivBack.setImageResource(R.drawable.blue_color_back_arrow);
        ivBack.setVisibility(View.VISIBLE);
        progressBar = Util.loadingDialog(this);

    }

    /**
     * Method used to assign click listeners.
     */
    private void initializeClickListeners() {
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        if (v == ivBack) {
            goBack();
        }

    }

    @Override
    public void onBackPressed() {
        // The system back button does the same as the toolbar arrow.
        goBack();
    }

    private void goBack() {
        finish();
    }

    private void loadUrl() {
        // For example, a token "abc" gives the base address followed by
        // "terms_condition_page?token=abc".
        pageURL = pageURL + "terms_condition_page?token=" + Utilities.getInstance(getApplicationContext()).getStringPreferences("userAccessToken");
        // JavaScript is enabled before the load starts so that scripts on the page can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(pageURL);
    }

}
