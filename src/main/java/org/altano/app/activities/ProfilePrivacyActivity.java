/*
 * Privacy prompt with two choices, and each choice is logged to analytics as true or false. Adding
 * a profile opens ProfileActivity with the map destination, so a successful save there clears the
 * task and opens the home screen. Declining passes this activity to
 * PromptManager.showNextPromptOrHomeScreenAndFinish.
 */
package org.altano.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.altano.app.R;
import org.altano.app.utils.AnalyticsManager;
import org.altano.app.utils.PromptManager;

public class ProfilePrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_privacy);
        // Binds the two click handlers through the generated ProfilePrivacyActivity_ViewBinding.
        ButterKnife.bind(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @OnClick(R.id.addProfileButton)
    public void onAddProfileClick() {
        AnalyticsManager.sharedInstance.logProvidedAdditionalInfoOnPrivacyScreen(true);
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra(ProfileActivity.DESTINATION_EXTRA, ProfileActivity.DESTINATION_MAP);
        // This screen is not finished here, so it stays beneath ProfileActivity until the map
        // navigation after a save clears the task.
        startActivity(intent);
    }

    @OnClick(R.id.noThanksButton)
    public void noThanksButton() {
        AnalyticsManager.sharedInstance.logProvidedAdditionalInfoOnPrivacyScreen(false);
        PromptManager.showNextPromptOrHomeScreenAndFinish(this);
    }
}
