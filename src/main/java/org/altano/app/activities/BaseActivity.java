/*
 * Base activity whose subclasses share toolbar setup. It wraps the context with ViewPump and
 * creates a loading dialog in onCreate. It also offers helpers that look up toolbar views by id
 * and make them visible. These helpers call findViewById, so they only work after the subclass has
 * set a layout containing those ids.
 */
package org.altano.app.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.altano.app.R;
import org.altano.app.utils.Constants;
import org.altano.app.utils.Util;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity implements Constants {
    protected ImageView ivToolbarBack;
    protected ImageView tvToolbarEmergency;
    /**
     * Created in onCreate but never shown here. Subclasses show and dismiss it.
     */
    Dialog progressBar;
    TextView tvToolbarSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressBar = Util.loadingDialog(this);
    }

    protected void setDefaultToolbar() {
        // Any exception here, such as setSupportActionBar failing because the window theme already
        // supplies an action bar, is printed and ignored. The screen then has no support action
        // bar instead of crashing.
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void setToolbarTitle(String title) {
        TextView tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        tvToolbarTitle.setText(title);
    }

    protected void showBackButton() {
        // Storing the view in the field lets a subclass attach a click listener after calling
        // this.
        ivToolbarBack = findViewById(R.id.ivToolbarBack);
        ivToolbarBack.setVisibility(View.VISIBLE);
    }

    void showSaveButton() {
        tvToolbarSave = findViewById(R.id.tvToolbarSave);
        tvToolbarSave.setVisibility(View.VISIBLE);
    }

    protected void showEmergencyButton() {
        tvToolbarEmergency = findViewById(R.id.tvToolbarEmergency);
        tvToolbarEmergency.setVisibility(View.VISIBLE);
    }

    protected void showOnlineButton(String status) {
        TextView tvToolbarOnline = findViewById(R.id.tvToolbarOnline);
        tvToolbarOnline.setVisibility(View.GONE);
        tvToolbarOnline.setText(status);
    }
}
