/*
 * After sign-in, chooses which screen comes next, starts it and finishes the current activity.
 * Checks run in a fixed priority: create a handle if the user has no name, then the location
 * permission prompt, then the profile privacy prompt, otherwise the home screen. Each of the two
 * prompts is limited by a stored counter and a stored next-allowed time. Before its screen starts,
 * the next time is moved a week ahead and the counter is increased.
 */
package org.altano.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import org.altano.app.activities.CreateHandleActivity;
import org.altano.app.activities.HomeScreen;
import org.altano.app.activities.LocationPermissionActivity;
import org.altano.app.activities.ProfilePrivacyActivity;
import org.altano.app.fcm.MyFirebaseMessagingService;
import org.altano.app.models.User;

public class PromptManager {

    /**
     * Shared cap for both the location and the profile prompts: each is shown at most three times.
     */
    private static final int NUMBER_OF_TIMES_TO_PROMPT = 3;

    /**
     * Only one branch runs, so at most one prompt is shown per call and the next call re-evaluates
     * from the top.
     */
    public static void showNextPromptOrHomeScreenAndFinish(Activity activity) {
        Intent nextActivity;
        if (shouldShowCreateHandleActivity()) {
            nextActivity = new Intent(activity, CreateHandleActivity.class);
        } else if (shouldShowLocationPermissionActivity(activity)) {
            nextActivity = new Intent(activity, LocationPermissionActivity.class);
            Utilities.getInstance(activity).setLongPreference("nextTimeToShowLocationPermissionPrompt", oneWeekFromNow());
            Utilities.getInstance(activity).incrementIntegerPreferences("prefLocationPermissionPromptNumberOfTimesShown");
        } else if (shouldShowProfilePrivacyActivity(activity)) {
            nextActivity = new Intent(activity, ProfilePrivacyActivity.class);
            Utilities.getInstance(activity).setLongPreference("nextTimeToShowUpdateProfileDialog", oneWeekFromNow());
            Utilities.getInstance(activity).incrementIntegerPreferences("prefUpdateProfilePromptNumberOfTimesShown");
        } else {
            nextActivity = new Intent(activity, HomeScreen.class);
            // A "openChatWaitingRoom" action on the launching intent, matched without regard to
            // case, is carried to the home screen as a boolean extra.
            if (activity.getIntent().getStringExtra("action") != null && activity.getIntent().getStringExtra("action").equalsIgnoreCase("openChatWaitingRoom")) {
                nextActivity.putExtra(MyFirebaseMessagingService.ACTION_SHOW_CHAT_WAITING_ROOM, true);
            }
        }
        activity.startActivity(nextActivity);
        activity.finish();
    }

    /**
     * Relies on a stored user being present; a missing or empty user name sends the user to handle
     * creation first.
     */
    private static boolean shouldShowCreateHandleActivity() {
        User user = Util.getUserData();
        return user.getUserName() == null || user.getUserName().isEmpty();
    }

    /**
     * All three must hold: e.g. shown twice, more than a week since the last showing and
     * permission not granted gives true; after the third showing the counter is 3 and the prompt
     * never returns.
     */
    private static boolean shouldShowLocationPermissionActivity(Activity activity) {
        long nextTimeToShowLocationPermissionPrompt = Utilities.getInstance(activity).getLongPreference("nextTimeToShowLocationPermissionPrompt");
        int locationPermissionNumberOfTimesAlreadyShown = Utilities.getInstance(activity).getIntegerPreferences("prefLocationPermissionPromptNumberOfTimesShown");
        return locationPermissionNumberOfTimesAlreadyShown < NUMBER_OF_TIMES_TO_PROMPT && System.currentTimeMillis() > nextTimeToShowLocationPermissionPrompt
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same count and time rules as the location prompt, plus the stored user must lack sufficient
     * profile information.
     */
    private static boolean shouldShowProfilePrivacyActivity(Activity activity) {
        User user = Util.getUserData();
        long nextTimeToShowUpdateProfileDialog = Utilities.getInstance(activity).getLongPreference("nextTimeToShowUpdateProfileDialog");
        int updateProfilePromptNumberOfTimesAlreadyShown = Utilities.getInstance(activity).getIntegerPreferences("prefUpdateProfilePromptNumberOfTimesShown");
        return updateProfilePromptNumberOfTimesAlreadyShown < NUMBER_OF_TIMES_TO_PROMPT && System.currentTimeMillis() > nextTimeToShowUpdateProfileDialog && !user.hasSufficientInformation();
    }

    private static long oneWeekFromNow() {
        // 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, which still fits in an int, so the product
        // does not overflow before it is widened to long.
        return System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 7);
    }
}
