/*
 * Settings screen that sends every row tap through one onClick, which opens the matching screen,
 * the about web page or logout. The availability row appears only for ambassadors. The
 * notifications switch writes through to the shared preferences right away, storing the inverse of
 * its checked state.
 */
package org.altano.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import org.altano.app.R;
import org.altano.app.models.User;
import org.altano.app.utils.LogoutHelper;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;

/**
 * Entry points to the profile, availability (ambassadors only), recent activity, tour and web
 * pages, plus the notifications switch and logout.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setDefaultToolbar();
        setToolbarTitle(getString(R.string.settings_title));
        showBackButton();
        ivToolbarBack.setOnClickListener(this);
        // The same listener serves all six rows and the toolbar back button; onClick tells them
        // apart.
        for (int id : new int[]{R.id.settings_edit_profile, R.id.settings_availability, R.id.settings_recent_activity,
                R.id.settings_tour, R.id.settings_about, R.id.settings_logout}) {
            findViewById(id).setOnClickListener(this);
        }
        User user = Util.getUserData();
        // Hidden when no user is stored, as well as for users who are not ambassadors.
        findViewById(R.id.settings_availability).setVisibility(user != null && user.isAmbassador() ? View.VISIBLE : View.GONE);

        // The stored flag is true when notifications are off.
        Switch notificationsSwitch = findViewById(R.id.settings_notifications_switch);
        // A missing key reads as false, so the switch starts checked (notifications on) by
        // default.
        notificationsSwitch.setChecked(!Utilities.getInstance(this).getBooleanPreferences("notifactionSetting"));
        notificationsSwitch.setOnCheckedChangeListener((button, checked) ->
                Utilities.getInstance(this).saveBooleanPreferences("notifactionSetting", !checked));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Checked by identity before the id cases, since the toolbar button has none of the row
        // ids.
        if (view == ivToolbarBack) {
            finish();
        } else if (id == R.id.settings_edit_profile) {
            startActivity(new Intent(this, ProfileActivity.class)
                    .putExtra(ProfileActivity.DESTINATION_EXTRA, ProfileActivity.DESTINATION_SETTINGS));
        } else if (id == R.id.settings_availability) {
            startActivity(new Intent(this, AmbassadorAvailabilityActivity.class));
        } else if (id == R.id.settings_recent_activity) {
            startActivity(new Intent(this, RecentActivity.class));
        } else if (id == R.id.settings_tour) {
            startActivity(new Intent(this, TourActivity.class));
        } else if (id == R.id.settings_about) {
            openPage(getString(R.string.settings_about), "about");
        } else if (id == R.id.settings_logout) {
            // Logout runs first; the new task with a cleared stack then leaves sign-in as the only
            // screen, so Back cannot return to signed-in screens.
            LogoutHelper.logout(this);
            startActivity(new Intent(this, SignInActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
    }

    /**
     * Opens the title and path in AboutActivity; here the URL extra holds the relative path
     * "about".
     */
    private void openPage(String title, String path) {
        startActivity(new Intent(this, AboutActivity.class)
                .putExtra(AboutActivity.EXTRA_TITLE, title)
                .putExtra(AboutActivity.EXTRA_URL, path));
    }
}
