/*
 * Shows the user's profile as an editable list, takes values from a separate filter screen, a date
 * picker or an image cropper, and saves everything in one multipart request. On create it shows
 * the cached user in ProfileAdapter and then downloads a fresh copy. Edits live in the adapter's
 * User until save. A Google API client is connected in onStart and disconnected in onStop; it
 * checks location settings and stores the last known coordinates, which are sent with the update.
 * After a successful save, navigateAway picks the next screen from the destination passed in the
 * launch intent.
 */
package org.altano.app.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.altano.app.AppController;
import org.altano.app.R;
import org.altano.app.adapters.ProfileAdapter;
import org.altano.app.fragments.DatePickerFragment;
import org.altano.app.models.User;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends BaseActivity implements ProfileAdapter.ProfileAdapterListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private final String TAG = ProfileActivity.class.getSimpleName();

    /**
     * Request code given to startResolutionForResult when the location settings check asks for a
     * system dialog.
     */
    private static final int REQUEST_CHECK_SETTINGS = 11;
    /**
     * Request code for UpdateProfileFilters; onActivityResult applies its result by the returned
     * position.
     */
    private static final int REQUEST_FILTERS = 2;

    @BindView(R.id.profileListView)
    protected ListView profileListView;

    /**
     * Holds the User being edited; every filter, date and photo change goes through getUser() or
     * the adapter, and save reads the same object.
     */
    protected ProfileAdapter profileAdapter;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Cropped photo picked since the last update response; while null, no file part is sent with
     * the update.
     */
    private File mFile;

    /**
     * Last known coordinates from getLocation; they stay 0.0 when no location was read, and 0.0 is
     * then what the update sends.
     */
    private double lat = 0.0;
    private double lng = 0.0;

    /**
     * Set on the first save tap and cleared in both update callbacks (or when the username check
     * or a missing connection stops the save), so repeated taps while a request is in flight are
     * ignored.
     */
    private boolean isCurrentlySaving = false;
    /**
     * Where navigateAway goes after a successful save; replaced by DESTINATION_EXTRA when the
     * launch intent carries it.
     */
    private int destination = DESTINATION_MAP;

    /**
     * DESTINATION_POP_STACK has no case in navigateAway, so with that value a save only finishes
     * this activity and returns to whatever lies beneath.
     */
    public static final int DESTINATION_MAP = 0;
    public static final int DESTINATION_SETTINGS = 1;
    public static final int DESTINATION_POP_STACK = 2;
    public static final int DESTINATION_AVAILABILITY = 3;
    public static final String DESTINATION_EXTRA = "DESTINATION_EXTRA";

    @IntDef({DESTINATION_MAP, DESTINATION_SETTINGS, DESTINATION_AVAILABILITY})
    @Retention(RetentionPolicy.SOURCE)
    @interface Destination {
    }

    /**
     * Indexed by the filter position passed to createFilterWithIndex, 1 to 11. For example,
     * startGenderFilter passes 1, so headingIds[1], the gender heading, becomes the List and Title
     * extras. Index 0 is not used there because age comes from the date picker.
     */
    private final int[] headingIds = {R.string.profile_category_age, R.string.profile_category_gender, R.string.profile_category_member_type,
            R.string.profile_category_service_member_background, R.string.profile_category_service, R.string.profile_category_mos,
            R.string.profile_category_veteran_campaigns, R.string.profile_category_component, R.string.profile_category_specialties,
            R.string.profile_category_academy, R.string.profile_category_graduating_class, R.string.profile_category_rotc_program};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout extend under the system bars while keeping its insets stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_profile2);
        ButterKnife.bind(this);

        setDefaultToolbar();
        setToolbarTitle("Profile");

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && !bundle.isEmpty()) {
            // getInt falls back to the current value, so a bundle without this key keeps
            // DESTINATION_MAP.
            destination = bundle.getInt(DESTINATION_EXTRA, destination);
        }

        showSaveButton();

        // The cached user fills the list at once, before downloadProfile replaces it with the
        // server copy.
        User user = Util.getUserData();
        showBackButton();
        profileAdapter = new ProfileAdapter(user, this);
        profileListView.setAdapter(profileAdapter);
        // Lets focusable child views inside rows take focus while the adapter still gets row
        // clicks.
        profileListView.setItemsCanFocus(true);
        profileListView.setOnItemClickListener(profileAdapter);

        // Must run before onStart, which calls connect() on this client.
        initLocationServices();

        setSaveClickListener();

        setBackClickListener();

        // Checks fine location only; when granted, the settings check starts here as well as later
        // from onConnected.
        getLocationIfPermissionEnabled();

        downloadProfile();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so ViewPump's inflation interceptors apply to this activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onClickUploadPhoto() {
        Utilities utilities = Utilities.getInstance(this);
        if (utilities.checkExternalStoragePermission(this)) {
            // The cropped image comes back to onActivityResult under
            // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(this);
        }
    }

    private void setSaveClickListener() {
        // Interaction is disabled together with the flag so fields cannot change while the request
        // is built and sent. Both are restored in the update callbacks, by the username check or
        // when offline.
        tvToolbarSave.setOnClickListener(view -> {
            if (!isCurrentlySaving) {
                isCurrentlySaving = true;
                profileAdapter.disableUserInteraction();
                actionSaveProfile();
            }
        });
    }

    private void getLocationIfPermissionEnabled() {
        // Only fine location is checked here, while getLocation also accepts coarse location.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            createLocationRequest();
        }
    }

    private void setBackClickListener() {
        ivToolbarBack.setOnClickListener(view -> finish());
    }

    private void initLocationServices() {
        // The null guard keeps a second client from being built if this runs again.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    private void actionSaveProfile() {
        // A null or empty username stops the save and undoes the lock set by the click listener. A
        // name of only spaces passes this check.
        if (profileAdapter.getUser().getUserName() == null || profileAdapter.getUser().getUserName().isEmpty()) {
            Util.showToastMsg(this, getString(R.string.enter_valid_username));
            isCurrentlySaving = false;
            profileAdapter.enableUserInteraction();
            return;
        }
        hitUpdateProfileRequest();
    }

    private void downloadProfile() {
        // When offline, only a toast is shown, and the cached user stays in the list.
        if (Util.isConnectingToInternet(this)) {
            String token = Utilities.getInstance(this).getStringPreferences("userAccessToken");
            progressBar.show();
            Call<User> call = AppController.getApiService().getUser(token);
            call.enqueue(new Callback<User>() {
                /**
                 * Invoked for a received HTTP response.
                 *
                 * <p>Note: An HTTP response may still indicate an application-level failure such as a 404 or 500.
                 * Call {@link Response#isSuccessful()} to determine if the response indicates success.
                 */
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    progressBar.dismiss();
                    User user = response.body();
                    ResponseBody error = response.errorBody();
                    // Checks run in order: 401, then any code of 500 or more, then success with a
                    // body, then a parsed error body. A 404 with a readable error body shows the
                    // server's message. A 200 with no body matches none of the first branches and
                    // has no error body, so it shows "Something went wrong".
                    if (response.code() == 401) {
                        Util.showToastMsg(ProfileActivity.this, getString(R.string.error_unauthorized));
                    } else if (response.code() >= 500) {
                        Util.showToastMsg(ProfileActivity.this, "Something went wrong, server not responding");
                    } else if (response.isSuccessful() && user != null) {
                        Util.setUserData(user);
                        // Replaces the adapter's user, so edits made before the download finishes
                        // are lost.
                        profileAdapter.updateUser(user);
                    } else if (error != null) {
                        org.altano.app.models.Error errorMessage = org.altano.app.models.Error.fromErrorBody(error);
                        if (errorMessage != null) {
                            Util.showToastMsg(ProfileActivity.this, errorMessage.getError());
                        } else {
                            Util.showToastMsg(ProfileActivity.this, "Something went wrong");
                        }
                    } else {
                        Util.showToastMsg(ProfileActivity.this, "Something went wrong");
                    }

                }

                /**
                 * Invoked when a network exception occurred talking to the server or when an unexpected
                 * exception occurred creating the request or processing the response.
                 */
                @Override
                public void onFailure(Call<User> call, Throwable t) {
                    progressBar.dismiss();
                    Util.showToastMsg(ProfileActivity.this, "Something went wrong, server not responding");
                }
            });
        } else {
            Util.showToastMsg(ProfileActivity.this, "Please make sure your device is connected with internet.");
        }
    }

    /**
     * Expects the caller to have set isCurrentlySaving and disabled interaction. Every exit path
     * resets both: the offline branch, onResponse and onFailure.
     */
    private void hitUpdateProfileRequest() {
        if (Util.isConnectingToInternet(this)) {
            progressBar.show();
            String token = Utilities.getInstance(this).getStringPreferences("userAccessToken");
            MultipartBody.Part filePart = null;
            if (mFile != null) {
                // The photo goes in the "filename" part as image/jpeg. Each profile field becomes
                // a text/plain part, and lat and lng go as plain doubles.
                filePart = MultipartBody.Part.createFormData("filename",
                        mFile.getName(),
                        RequestBody.create(MediaType.parse("image/jpeg"), mFile));
            }

            User user = profileAdapter.getUser();
            // Arguments are positional and must stay in the order the updateUser service method
            // declares them.
            Call<User> call = AppController.getApiService().updateUser(token, filePart, Util.createTextPlainRequestParams(user.getName()),
                    Util.createTextPlainRequestParams(user.getUserName()), Util.createTextPlainRequestParams(user.getDateOfBirth()), Util.createTextPlainRequestParams(user.getGender()),
                    Util.createTextPlainRequestParams(user.getZipCode()), Util.createTextPlainRequestParams(user.getServiceMember()), Util.createTextPlainRequestParams(user.getService()),
                    Util.createTextPlainRequestParams(user.getVeteran()), Util.createTextPlainRequestParams(user.getMos()), Util.createTextPlainRequestParams(user.getComponent()),
                    Util.createTextPlainRequestParams(user.getSpecialties()), Util.createTextPlainRequestParams(user.getAcademy()), Util.createTextPlainRequestParams(user.getGraduatingClass()),
                    Util.createTextPlainRequestParams(user.getRotcProgram()), lat, lng, Util.createTextPlainRequestParams(user.getMemberType()));
            call.enqueue(new Callback<User>() {
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    progressBar.dismiss();
                    // The photo is dropped on any received response, error or not. After
                    // onFailure, mFile is kept, so a retry sends it again.
                    mFile = null;
                    User user = response.body();
                    ResponseBody error = response.errorBody();
                    if (response.code() == 401) {
                        Util.showToastMsg(ProfileActivity.this, getString(R.string.error_unauthorized));
                    } else if (response.code() >= 500) {
                        Util.showToastMsg(ProfileActivity.this, "Something went wrong, server not responding");
                    } else if (response.isSuccessful() && user != null) {
                        Util.showToastMsg(getApplicationContext(), "Profile updated successfully");
                        Util.setUserData(user);

                        // navigateAway finishes the activity, but the lock reset below still runs
                        // in this callback.
                        navigateAway();
                    } else if (error != null) {
                        org.altano.app.models.Error errorMessage = org.altano.app.models.Error.fromErrorBody(error);
                        if (errorMessage != null) {
                            Util.showToastMsg(ProfileActivity.this, errorMessage.getError());
                        } else {
                            Util.showToastMsg(ProfileActivity.this, "Something went wrong");
                        }
                    } else {
                        Util.showToastMsg(getApplicationContext(), "Something went wrong");
                    }
                    isCurrentlySaving = false;
                    profileAdapter.enableUserInteraction();
                }

                @Override
                public void onFailure(Call<User> call, Throwable t) {
                    isCurrentlySaving = false;
                    profileAdapter.enableUserInteraction();
                    progressBar.dismiss();
                    Util.showToastMsg(getApplicationContext(), "Something went wrong, server not responding");
                }
            });
        } else {
            isCurrentlySaving = false;
            profileAdapter.enableUserInteraction();
            Util.showToastMsg(this, "Please make sure your device is connected with internet.");
        }
    }

    private void navigateAway() {
        // MAP clears the task so the home screen becomes its only activity. SETTINGS uses
        // CLEAR_TOP, which removes activities above an existing SettingsActivity in the stack.
        // AVAILABILITY starts a plain new activity. Any other value starts nothing.
        switch (destination) {
            case DESTINATION_MAP: {
                Intent intent = new Intent(this, HomeScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
            }
            case DESTINATION_SETTINGS: {
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }

            case DESTINATION_AVAILABILITY: {
                Intent intent = new Intent(this, AmbassadorAvailabilityActivity.class);
                startActivity(intent);
                break;
            }
        }
        // Every destination ends here, including values with no case.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                try {
                    // The bitmap is used only for the in-list preview, while the upload reads the
                    // file built from the URI's path. An IOException leaves mFile as it was.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                    if (bitmap != null) {
                        profileAdapter.updateUserProfilePic(bitmap);
                        mFile = new File(resultUri.getPath());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // With the error result code, the cropper's error is only logged, and no photo is
                // set.
                Exception error = result.getError();
                Log.d("ErrorInCropping", error.getMessage());
            }
        } else if (requestCode == REQUEST_FILTERS && resultCode == Activity.RESULT_OK) {
            // The position matches the index sent by createFilterWithIndex. For example, position
            // 4 stores the value with setService. A missing position defaults to 0, which matches
            // no branch, so only the redraw runs.
            String type = data.getStringExtra("type");
            String value = data.getStringExtra("value");
            int position = data.getIntExtra("position", 0);
            if (position == 1) {
                profileAdapter.getUser().setGender(value);
            } else if (position == 2) {
                profileAdapter.getUser().setMemberType(value);
            } else if (position == 3) {
                profileAdapter.getUser().setServiceMember(value);
            } else if (position == 4) {
                profileAdapter.getUser().setService(value);
            } else if (position == 5) {
                profileAdapter.getUser().setMos(value);
            } else if (position == 6) {
                profileAdapter.getUser().setVeteran(value);
            } else if (position == 7) {
                profileAdapter.getUser().setComponent(value);
            } else if (position == 8) {
                profileAdapter.getUser().setSpecialties(value);
            } else if (position == 9) {
                profileAdapter.getUser().setAcademy(value);
            } else if (position == 10) {
                profileAdapter.getUser().setGraduatingClass(value);
            } else if (position == 11) {
                profileAdapter.getUser().setRotcProgram(value);
            }

            profileAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request code 222, the read-storage permission is checked again instead of reading
        // grantResults, and the photo flow restarts only if it is now granted.
        if (requestCode == 222) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
                // required permissions granted, start crop image activity
                onClickUploadPhoto();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Runs after each connect, so every onStart checks settings and reads the location again.
        createLocationRequest();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.w(TAG, "Google api client connection suspended with code " + i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(TAG, "Google api client connection failed " + connectionResult.toString());
    }

    private void createLocationRequest() {
        // Asks for a 10000 ms interval, a 5000 ms fastest interval and high accuracy. Here it only
        // describes the needs for the settings check, because the position is read once with
        // getLastLocation.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        checkSettings();
    }

    private void checkSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(locationSettingsResult -> {
            final Status status = locationSettingsResult.getStatus();

            // SUCCESS reads the location at once. RESOLUTION_REQUIRED shows the system dialog.
            // SETTINGS_CHANGE_UNAVAILABLE does nothing, so lat and lng keep their values.
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    getLocation();
                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        status.startResolutionForResult(ProfileActivity.this, REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException e) {
                    }

                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    break;
            }
        });
    }

    private void getLocation() {
        // Returns when neither fine nor coarse location is granted; holding one of them is enough.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // getLastLocation can return null when no fix is cached, and then the earlier coordinates
        // are kept.
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (location != null) {
            try {
                lat = location.getLatitude();
                lng = location.getLongitude();
            } catch (Exception e) {
                Log.e(TAG, "While getting location coordinates and saving ", e);
            }
        }
    }

    @Override
    public void startAgeFilter() {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setCallback(date -> setAgeFromDateOfBirth(date));
        fragment.show(getSupportFragmentManager(), "Date Picker");
    }

    private void setAgeFromDateOfBirth(Date date) {
        // The date is stored in the format from Util.getFormattedDateOfBirth, and the redraw shows
        // it in the age row.
        profileAdapter.getUser().setDateOfBirth(Util.getFormattedDateOfBirth(date));
        profileAdapter.notifyDataSetChanged();
    }

    @Override
    public void startGenderFilter() {
        createFilterWithIndex(1, profileAdapter.getUser().getGender());
    }

    @Override
    public void startMemberTypeFilter() {
        createFilterWithIndex(2, profileAdapter.getUser().getMemberType());
    }

    @Override
    public void startServicesMemberFilter() {
        createFilterWithIndex(3, profileAdapter.getUser().getServiceMember());
    }

    @Override
    public void startServicesFilter() {
        createFilterWithIndex(4, profileAdapter.getUser().getService());
    }

    @Override
    public void startMosFilter() {
        createFilterWithIndex(5, profileAdapter.getUser().getMos());
    }

    @Override
    public void startVeteranFilter() {
        createFilterWithIndex(6, profileAdapter.getUser().getVeteran());
    }

    @Override
    public void startComponentFilter() {
        createFilterWithIndex(7, profileAdapter.getUser().getComponent());
    }

    @Override
    public void startSpecialtiesFilter() {
        createFilterWithIndex(8, profileAdapter.getUser().getSpecialties());
    }

    @Override
    public void startAcademyFilter() {
        createFilterWithIndex(9, profileAdapter.getUser().getAcademy());
    }

    @Override
    public void startGraduatingClassFilter() {
        createFilterWithIndex(10, profileAdapter.getUser().getGraduatingClass());
    }

    @Override
    public void startROTCProgramFilter() {
        createFilterWithIndex(11, profileAdapter.getUser().getRotcProgram());
    }

    /**
     * The index selects the heading through headingIds, so it must be 0 to 11. The current callers
     * pass 1 to 11, and the same heading string goes into both List and Title.
     */
    private void createFilterWithIndex(int index, String selectedValue) {
        Bundle bundle = new Bundle();
        bundle.putInt("selected_position", index);
        bundle.putString("List", getString(headingIds[index]));
        bundle.putString("Title", getString(headingIds[index]));
        bundle.putString("selected_value", selectedValue);
        Intent intent = new Intent(this, UpdateProfileFilters.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_FILTERS);

    }
}
