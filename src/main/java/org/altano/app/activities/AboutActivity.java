/*
 * Shows a web page full screen in a WebView under a toolbar that carries the title from the
 * launching intent. onCreate picks the URL, shows a loading dialog, then installs the progress
 * listener in initialize before loadUrl starts the load. That order means the listener is in place
 * when the first progress events arrive, and it dismisses the dialog and reveals the WebView.
 */
package org.altano.app.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import org.altano.app.R;
import org.altano.app.utils.Util;

public class AboutActivity extends BaseActivity {
    Unbinder unbinder;
    /**
     * Base address; unless auto-pilot mode is on, the EXTRA_URL value is appended to it.
     */
    private String pageURL = "https://portal.example/mobile/";
    private Dialog progressBar;

    @BindView(R.id.webView)
    WebView webView;

    public static final String EXTRA_TITLE = "AboutFragment_EXTRA_TITLE",
                                EXTRA_URL = "AboutFragment_EXTRA_URL",
                                EXTRA_IS_AUTO_PILOT = "AboutFragment_IS_AUTO_PILOT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_about);

        setDefaultToolbar();
        showBackButton();

        unbinder = ButterKnife.bind(AboutActivity.this);
        setToolbarTitle(getIntent().getExtras().getString(EXTRA_TITLE, ""));
        if (getIntent().getExtras().getBoolean(EXTRA_IS_AUTO_PILOT, false)) {
            pageURL = getIntent().getExtras().getString(EXTRA_URL, "");
        } else {
            pageURL += getIntent().getExtras().getString(EXTRA_URL, "");
        }
        progressBar = Util.loadingDialog(this);
        progressBar.show();
        initialize();
        loadUrl();
    }

    private void loadUrl() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(pageURL);
    }

    private void initialize() {
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Waits until progress passes 95 rather than reaching 100, so the dialog closes
                // and the page appears slightly before loading fully ends.
                if (progress > 95) {
                    progressBar.dismiss();
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @OnClick(R.id.ivToolbarBack)
    public void backPressed(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Releases the ButterKnife bindings before the activity is torn down, so the view and
        // click listener are no longer held.
        unbinder.unbind();
        super.onDestroy();
    }
}
