/*
 * Gets the device's last known location, stores it in preferences, uploads it to the server and
 * announces it inside the app; it also starts the Pilgrim SDK and links it to this user's Pilgrim
 * id. Callers use the single shared instance and call startLocationServices, which runs the
 * location fetch and then the Pilgrim setup. Both steps check fine-location permission themselves
 * and return silently when it is not granted. The location upload and the Pilgrim id lookup both
 * need the access token from preferences. Both run as asynchronous Retrofit calls, so their
 * results arrive later on callbacks.
 */
package org.altano.app.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.foursquare.pilgrim.Confidence;
import com.foursquare.pilgrim.LocationType;
import com.foursquare.pilgrim.PilgrimNotificationHandler;
import com.foursquare.pilgrim.PilgrimNotificationTester;
import com.foursquare.pilgrim.PilgrimSdk;
import com.foursquare.pilgrim.PilgrimSdkBackfillNotification;
import com.foursquare.pilgrim.PilgrimSdkVisitNotification;
import com.foursquare.pilgrim.PilgrimUserInfo;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.altano.app.AppController;
import org.altano.app.models.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationManager {

    /**
     * Action of the local broadcast sent after a location upload succeeds; receivers register with
     * LocalBroadcastManager for this action and read the Location from the extra named below.
     */
    public static final String LOCATION_UPDATED_INTENT_ACTION = "LOCATION_UPDATED_INTENT_ACTION";
    public static final String LOCATION_UPDATED_LOCATION_EXTRA = "LOCATION_UPDATED_LOCATION_EXTRA";
    final String TAG = LocationManager.class.getSimpleName();
    /**
     * Eager singleton built when the class loads, so AppController.getInstance() must already
     * return the application by the first use of this class.
     */
    public static LocationManager sharedInstance = new LocationManager();
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Visits are only logged; backfill visits are logged and then handed to the SDK's default
     * handling through super.
     */
    private final PilgrimNotificationHandler pilgrimNotificationHandler = new PilgrimNotificationHandler() {

        @Override
        public void handleVisit(Context context, PilgrimSdkVisitNotification visitNotification) {
            Log.i("Got Visit from Pilgrim!", String.valueOf(visitNotification));
        }

        @Override
        public void handleBackfillVisit(Context context, PilgrimSdkBackfillNotification backfillNotification) {
            Log.i("Backfill from Pilgrim!", String.valueOf(backfillNotification));
            super.handleBackfillVisit(context, backfillNotification);
        }

    };

    private LocationManager() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(AppController.getInstance());
    }

    /**
     * Permission is checked inside both callees, which is why the lint warning is suppressed here;
     * the location fetch is started first, but it finishes asynchronously, so the Pilgrim setup
     * does not wait for it.
     */
    @SuppressLint("MissingPermission")
    public void startLocationServices(final Activity activity) {
        fetchCurrentLocation(activity);
        startPilgrim();
    }

    /**
     * Does nothing without fine-location permission; otherwise asks the fused provider for its
     * cached last location, and the listener is bound to the activity's lifecycle rather than to
     * the application.
     */
    private void fetchCurrentLocation(final Activity activity) {
        boolean locationGranted = ContextCompat.checkSelfPermission(AppController.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!locationGranted) {
            return;
        }

        // Get last location and save in shared preferences
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(final Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            // Coordinates are stored as text by string concatenation, e.g.
                            // latitude 40.5 becomes "40.5".
                            Utilities.getInstance(activity).saveStringPreferences("userLatitude", location.getLatitude() + "");
                            Utilities.getInstance(activity).saveStringPreferences("userLongitude", location.getLongitude() + "");
                            // The token is read from the application-wide preferences and passed
                            // as is, even if no user is signed in.
                            String mAuthToken = Utilities.getInstance(AppController.getInstance()).getStringPreferences("userAccessToken");
                            Call<User> updateUserLocationCall = AppController.getApiService().updateUserLocation(mAuthToken, location.getLatitude(), location.getLongitude());
                            updateUserLocationCall.enqueue(new Callback<User>() {
                                @Override
                                public void onResponse(Call<User> call, Response<User> response) {
                                    // Only a successful upload broadcasts the location, so
                                    // receivers only hear about positions the server accepted; a
                                    // non-2xx reply and a network failure are only logged.
                                    if (response.isSuccessful()) {
                                        Log.d(TAG, "Upload location successful");
                                        Intent locationUpdateIntent = new Intent(LOCATION_UPDATED_INTENT_ACTION);
                                        // The final location from the enclosing callback travels
                                        // as a Parcelable extra.
                                        locationUpdateIntent.putExtra(LOCATION_UPDATED_LOCATION_EXTRA, location);
                                        LocalBroadcastManager.getInstance(activity).sendBroadcast(locationUpdateIntent);
                                    } else {
                                        Log.w(TAG, "Upload location failed" + response.message());
                                    }
                                }

                                @Override
                                public void onFailure(Call<User> call, Throwable t) {
                                    Log.w(TAG, "Upload location failed", t);
                                }
                            });
                        }

                    }
                });
    }

    /**
     * Public so it can be called on its own; it shares the permission check with
     * fetchCurrentLocation, and the SDK is configured before the token check, so Pilgrim is set up
     * even when there is no signed-in user.
     */
    public void startPilgrim() {
        boolean locationGranted = ContextCompat.checkSelfPermission(AppController.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!locationGranted) {
            return;
        }
        PilgrimSdk.with(new PilgrimSdk.Builder(AppController.getInstance())
                .consumer("YOUR_PILGRIM_CONSUMER_KEY", "YOUR_PILGRIM_CONSUMER_SECRET")
                .notificationHandler(pilgrimNotificationHandler)
        );

        // Without a token the server can't be asked for the Pilgrim user id, so the setup stops
        // after configuring the SDK.
        String token = Utilities.getInstance(AppController.getInstance()).getStringPreferences("userAccessToken");
        if (token == null) {
            return;
        }

        Call<String> getPilgrimUserId = AppController.getApiService().getPilgrimUserId(token);
        getPilgrimUserId.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // The body is a JSON string expected to hold a "pilgrim_user_id" field; an empty
                // body sets no user info at all.
                if (response.body() == null) {
                    return;
                }
                // If parsing fails or the field is missing, pilgrimUserId stays null and that null
                // is what is put into the user info.
                String pilgrimUserId = null;
                try {
                    JSONObject jObject = new JSONObject(response.body());
                    pilgrimUserId = jObject.getString("pilgrim_user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PilgrimUserInfo userInfo = new PilgrimUserInfo();

                userInfo.put("pilgrimUserId", pilgrimUserId);

                PilgrimSdk.get().setUserInfo(userInfo, true);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e(TAG, "Failed to fetch pilgrimUserId", t);
            }
        });
    }

    private void testPilgrim() {
        Handler testVisitHandler = new Handler();
        testVisitHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PilgrimNotificationTester.fireTestVisit(AppController.getInstance(), Confidence.HIGH, LocationType.VENUE, false);
            }
        }, 5000);
    }
}
