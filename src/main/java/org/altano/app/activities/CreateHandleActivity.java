/*
 * Lets the user enter a handle and sends it to the server as a plain-text body, along with the
 * stored access token. On success, the returned user is stored and PromptManager moves on to the
 * next prompt or the home screen. On failure, a toast appears. ButterKnife binds the field and
 * both click handlers in onCreate.
 */
package org.altano.app.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.altano.app.AppController;
import org.altano.app.R;
import org.altano.app.models.User;
import org.altano.app.utils.PromptManager;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateHandleActivity extends AppCompatActivity {

    private static final String TAG = CreateHandleActivity.class.getSimpleName();

    @BindView(R.id.handleEditText)
    EditText handleEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_handle);
        // Binding must follow setContentView, since the bound views are looked up in the layout
        // just set.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.nextButton)
    public void onClickNextButton(final View view) {
        // Connectivity and empty input are checked before any request, and each failed check ends
        // with a toast and no call.
        if (!Util.isConnectingToInternet(this)) {
            Util.showToastMsg(this, "Please make sure your device is connected with internet.");
            return;
        }
        // The text is not trimmed, so a handle of only spaces passes the isEmpty check and is sent
        // as is.
        String handle = handleEditText.getEditableText().toString();
        if (handle.isEmpty()) {
            Util.showToastMsg(this, getResources().getString(R.string.no_handle));
            return;
        }
        String token = Utilities.getInstance(this).getStringPreferences("userAccessToken");
        // The handle is sent as a text/plain RequestBody rather than as a form field or JSON.
        MediaType mediaType = MediaType.parse("text/plain");
        AppController.getApiService().updateUsername(token,
                RequestBody.create(mediaType, handle))
                .enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                        // Retrofit callbacks can arrive after the activity is destroyed, and this
                        // check keeps the stored data, toasts and navigation away from a dead
                        // screen.
                        if (!isDestroyed()) {
                            if (response.isSuccessful()) {
                                User user = response.body();
                                Util.setUserData(user);
                                PromptManager.showNextPromptOrHomeScreenAndFinish(CreateHandleActivity.this);
                            } else {
                                // A non-2xx status is logged with the full response and shown to
                                // the user only as a generic toast.
                                Log.e(TAG, "Unsuccessful while uploading handle " + response.toString());
                                Util.showToastMsg(CreateHandleActivity.this, "Something went wrong, server not responding");
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<User> call, Throwable t) {
                        // Logged before the destroyed check, so a failure is recorded even after
                        // the screen is gone.
                        Log.e(TAG, "While uploading handle ", t);
                        if (!isDestroyed()) {
                            Util.showToastMsg(CreateHandleActivity.this, "Something went wrong, server not responding");
                        }
                    }
                });
    }

    @OnClick(R.id.createHandleActivity)
    public void onBackgroundClick(final View view) {
        // Tapping the background hides the soft keyboard of this window.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
