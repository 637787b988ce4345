/*
 * Lets the user edit their availability: weekdays, a daily time window on a range seekbar, and
 * voice, video and chat options, and saves it to the server. onCreate binds the views, wires
 * listeners, then runs setFields to preload the stored User's choices. Each option's on/off state
 * is the view's selected flag, with a check drawable shown when it is set. setFieldsSelection is
 * the single place that changes that state, and hitAvailabilityRequest reads the flags back to
 * build the request. On success the returned User replaces the stored one and the screen closes.
 */
package org.altano.app.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.altano.app.AppController;
import org.altano.app.R;
import org.altano.app.models.Error;
import org.altano.app.models.User;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AmbassadorAvailabilityActivity extends BaseActivity implements View.OnClickListener {

    private CrystalRangeSeekbar seekbar;
    private TextView
            tvSunday,
            tvMonday,
            tvTuesday,
            tvWednesday,
            tvThursday,
            tvFriday,
            tvSaturday,
            tvTimeStart,
            tvTimeEnd,
            tvAvailableVideo,
            tvAvailableVoice,
            tvAvailableChat;


    /**
     * These day names serve both when parsing the stored days string and when building the one
     * sent to the server, so both directions use the same spelling.
     */
    private final String sunday = "Sunday";
    private final String monday = "Monday";
    private final String tuesday = "Tuesday";
    private final String wednesday = "Wednesday";
    private final String thursday = "Thursday";
    private final String friday = "Friday";
    private final String saturday = "Saturday";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_ambassador_availability_2);
        //Initializing toolbars
        setDefaultToolbar();
        setToolbarTitle("Availability");
        showSaveButton();
        showBackButton();
        initialize();
        setClickListeners();
        setFields();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Does nothing when no user is stored, leaving every option unselected and the seekbar at its
     * layout defaults.
     */
    private void setFields() {
        final User user = Util.getUserData();
        if (user != null) {
            // setFieldsSelection clears on true and sets on false, so passing the negated flag
            // selects the option when the user is available, e.g. isAvailableVoiceCall() true
            // gives false, which selects voice.
            setFieldsSelection(tvAvailableVoice, !user.isAvailableVoiceCall());
            setFieldsSelection(tvAvailableVideo, !user.isAvailableVideoCall());
            setFieldsSelection(tvAvailableChat, !user.isAvailableTextChat());

            String availableString = user.getDaysAvailable();
            Log.d("Days Availability : ", String.valueOf(availableString));
            if(availableString != null) {
                // Matches each day by substring, so any order or separator works, e.g.
                // "Monday,Friday," selects Monday and Friday; a string of length 0 or 1 selects
                // none.
                if (availableString.length() > 1) {
                    if (user.getDaysAvailable().contains(sunday)) {
                        setFieldsSelection(tvSunday, false);
                    }
                    if (user.getDaysAvailable().contains(monday)) {
                        setFieldsSelection(tvMonday, false);
                    }
                    if (user.getDaysAvailable().contains(tuesday)) {
                        setFieldsSelection(tvTuesday, false);
                    }
                    if (user.getDaysAvailable().contains(wednesday)) {
                        setFieldsSelection(tvWednesday, false);
                    }
                    if (user.getDaysAvailable().contains(thursday)) {
                        setFieldsSelection(tvThursday, false);
                    }
                    if (user.getDaysAvailable().contains(friday)) {
                        setFieldsSelection(tvFriday, false);
                    }
                    if (user.getDaysAvailable().contains(saturday)) {
                        setFieldsSelection(tvSaturday, false);
                    }
                }
            }
            // Presets the seekbar only when both the start and end strings are non-empty.
            if(!user.getTimeRangeStart().equals("") && !user.getTimeRangeEnd().equals("")) {
                // Converts the stored start and end times to seconds, which are the units the
                // seekbar and getTimeFromSeconds use.
                int startTime = Utilities.getInstance(getApplicationContext()).getSeconds(user.getTimeRangeStart());
                int endTime = Utilities.getInstance(getApplicationContext()).getSeconds(user.getTimeRangeEnd());
                seekbar.setMinStartValue(startTime);
                seekbar.setMaxStartValue(endTime);
                // Sets a minimum gap of 3600 between the thumbs; in seconds that is one hour.
                seekbar.setGap(3600);
                // apply commits the min, max and gap settings set above to the seekbar.
                seekbar.apply();
            }
        }
    }

    private void initialize() {
        seekbar = findViewById(R.id.seek_bar);
        tvSunday = findViewById(R.id.tv_sunday);
        tvMonday = findViewById(R.id.tv_monday);
        tvTuesday = findViewById(R.id.tv_tuesday);
        tvWednesday = findViewById(R.id.tv_wednesday);
        tvThursday = findViewById(R.id.tv_thursday);
        tvFriday = findViewById(R.id.tv_friday);
        tvSaturday = findViewById(R.id.tv_saturday);
        tvTimeStart = findViewById(R.id.tv_start_time);
        tvTimeEnd = findViewById(R.id.tv_end_time);
        tvAvailableVoice = findViewById(R.id.tv_available_voice);
        tvAvailableVideo = findViewById(R.id.tv_available_video);
        tvAvailableChat = findViewById(R.id.tv_available_chat);
    }

    private void setClickListeners() {
        ivToolbarBack.setOnClickListener(this);
        tvToolbarSave.setOnClickListener(this);
        tvSunday.setOnClickListener(this);
        tvMonday.setOnClickListener(this);
        tvTuesday.setOnClickListener(this);
        tvWednesday.setOnClickListener(this);
        tvThursday.setOnClickListener(this);
        tvFriday.setOnClickListener(this);
        tvSaturday.setOnClickListener(this);
        tvAvailableVoice.setOnClickListener(this);
        tvAvailableVideo.setOnClickListener(this);
        tvAvailableChat.setOnClickListener(this);

        //Get values from range seekbar
        seekbar.setOnRangeSeekbarChangeListener((minValue, maxValue) -> {
            tvTimeStart.setText(Utilities.getInstance(this).getTimeFromSeconds(minValue.intValue()));
            tvTimeEnd.setText(Utilities.getInstance(this).getTimeFromSeconds(maxValue.intValue()));
        });
    }

    @Override
    public void onClick(View rootView) {
        if (rootView == ivToolbarBack) {
            finish(); //Finish current activity
        } else if (rootView == tvToolbarSave) {
            hitAvailabilityRequest();
        } else if (rootView == tvSunday) {
            // Passing the view's current selected state to setFieldsSelection flips it, so each
            // tap toggles the option on or off.
            setFieldsSelection(tvSunday, tvSunday.isSelected());
        } else if (rootView == tvMonday) {
            setFieldsSelection(tvMonday, tvMonday.isSelected());
        } else if (rootView == tvTuesday) {
            setFieldsSelection(tvTuesday, tvTuesday.isSelected());
        } else if (rootView == tvWednesday) {
            setFieldsSelection(tvWednesday, tvWednesday.isSelected());
        } else if (rootView == tvThursday) {
            setFieldsSelection(tvThursday, tvThursday.isSelected());
        } else if (rootView == tvFriday) {
            setFieldsSelection(tvFriday, tvFriday.isSelected());
        } else if (rootView == tvSaturday) {
            setFieldsSelection(tvSaturday, tvSaturday.isSelected());
        } else if (rootView == tvAvailableVoice) {
            setFieldsSelection(tvAvailableVoice, tvAvailableVoice.isSelected());
        } else if (rootView == tvAvailableVideo) {
            setFieldsSelection(tvAvailableVideo, tvAvailableVideo.isSelected());
        } else if (rootView == tvAvailableChat) {
            setFieldsSelection(tvAvailableChat, tvAvailableChat.isSelected());
        }
    }

    /**
     * If the view is selected, this removes the right-hand check drawable and deselects it;
     * otherwise it adds the drawable and selects it.
     */
    private void setFieldsSelection(TextView textView, boolean isSelected) {
        if (isSelected) {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            textView.setSelected(false);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.path2), null);
            textView.setSelected(true);
        }
    }

    private void hitAvailabilityRequest() {
        // Checks connectivity before reading any values or showing the progress dialog; when
        // offline, only a toast is shown and nothing is sent.
        if (!Util.isConnectingToInternet(this)) {
            Util.showToastMsg(getApplicationContext(), "Please make sure your device is connected with internet.");
            return;
        }
        // The server takes each option as the string "1" or "0", based on the view's selected
        // state.
        String availableVoice = tvAvailableVoice.isSelected() ? "1" : "0";
        String availableVideo = tvAvailableVideo.isSelected() ? "1" : "0";
        String availableChat = tvAvailableChat.isSelected() ? "1" : "0";
        // The time window goes out as the seekbar's raw selected values in seconds, turned into
        // strings.
        String timeRangeStart = seekbar.getSelectedMinValue().toString();
        String timeRangeEnd = seekbar.getSelectedMaxValue().toString();
        String daysAvailable = getAvailableDays();
        String accessToken = Utilities.getInstance(this).getStringPreferences("userAccessToken");
        progressBar.show();
        Call<User> call = AppController.getApiService().updateUserAvailability(accessToken, daysAvailable, timeRangeStart, timeRangeEnd, availableVoice, availableVideo, availableChat);

        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                progressBar.dismiss();
                User user = response.body();
                ResponseBody errorBody = response.errorBody();
                // Checks 401 first, then any code of 500 or above, before success, so those
                // statuses get fixed messages even if a body is present.
                if (response.code() == 401) {

                    Util.showToastMsg(AmbassadorAvailabilityActivity.this, getString(R.string.error_unauthorized));
                } else if (response.code() >= 500) {
                    Util.showToastMsg(AmbassadorAvailabilityActivity.this, "Something went wrong, server not responding");
                } else if (response.isSuccessful() && user != null) {
                    Util.setUserData(user);
                    finish();
                } else if (errorBody != null) {
                    // Tries to parse the server's error body and shows its message, falling back
                    // to a generic text when parsing yields null.
                    Error error = Error.fromErrorBody(errorBody);
                    if (error != null)
                        Util.showToastMsg(AmbassadorAvailabilityActivity.this, error.getError());
                    else
                        Util.showToastMsg(AmbassadorAvailabilityActivity.this, "Something went wrong");
                } else
                    Util.showToastMsg(AmbassadorAvailabilityActivity.this, "Something went wrong");
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                // Network failures dismiss the dialog and show the same "server not responding"
                // text used for 5xx codes.
                progressBar.dismiss();
                Util.showToastMsg(getApplicationContext(), "Something went wrong, server not responding");
            }
        });
    }

    /**
     * Builds the days string in Sunday-to-Saturday order, putting a comma after every entry, e.g.
     * Sunday and Wednesday give "Sunday,Wednesday,". With no day selected it returns an empty
     * string.
     */
    private String getAvailableDays() {
        List<String> daysList = new ArrayList<>();
        if (tvSunday.isSelected())
            daysList.add(sunday);
        if (tvMonday.isSelected())
            daysList.add(monday);
        if (tvTuesday.isSelected())
            daysList.add(tuesday);
        if (tvWednesday.isSelected())
            daysList.add(wednesday);
        if (tvThursday.isSelected())
            daysList.add(thursday);
        if (tvFriday.isSelected())
            daysList.add(friday);
        if (tvSaturday.isSelected())
            daysList.add(saturday);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < daysList.size(); i++) {
            sb.append(daysList.get(i));
            sb.append(",");
        }
        return sb.toString();
    }
}
