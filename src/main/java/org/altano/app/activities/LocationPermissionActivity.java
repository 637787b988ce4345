/*
 * Screen asking for location access. Allow requests fine and coarse location, and Not now skips
 * ahead. Either way it ends in PromptManager, which moves on to the next prompt or to home and
 * finishes this screen. Location services start only when the first permission in the request was
 * granted.
 */
package org.altano.app.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.altano.app.R;
import org.altano.app.utils.LocationManager;
import org.altano.app.utils.PromptManager;

/**
 * Location prompt. Whatever the answer, the next prompt or the home screen follows.
 */
public class LocationPermissionActivity extends AppCompatActivity {

    /**
     * Matches the request made by the allow button to its result callback.
     */
    private static final int LOCATION_REQUEST_CODE = 301;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_permission);
        // Asks for both location permissions in one system dialog.
        findViewById(R.id.allow_location_button).setOnClickListener(v -> ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST_CODE));
        findViewById(R.id.not_now_button).setOnClickListener(v -> PromptManager.showNextPromptOrHomeScreenAndFinish(this));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored and do not move the flow on.
        if (requestCode != LOCATION_REQUEST_CODE) {
            return;
        }
        // Only the first entry, fine location, is checked; an empty array, as when the dialog is
        // interrupted, counts as not granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LocationManager.sharedInstance.startLocationServices(this);
        }
        // Runs whether access was granted or not, so a denial never leaves the user stuck here.
        PromptManager.showNextPromptOrHomeScreenAndFinish(this);
    }
}
