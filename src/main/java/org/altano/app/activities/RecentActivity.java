/*
 * Shows a merged, newest-first history of the user's calls and chat conversations, grouped under
 * date headers. onCreate shows a loading dialog and starts hitRecentActivitiesRequest, which
 * fetches recent calls and then, inside that callback, the message history. updateRecentCallList
 * combines both lists into RecentActivitiesList rows. Those rows go into mList, the list the
 * adapter was built with. Tapping a chat row opens ChatActivity with the channel and the chat
 * partner's id and name.
 */
package org.altano.app.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.altano.app.AppController;
import org.altano.app.R;
import org.altano.app.adapters.RecentActivitiesAdapter;
import org.altano.app.models.HasVisibleDate;
import org.altano.app.models.MessageHistory;
import org.altano.app.models.RecentActivities;
import org.altano.app.models.RecentActivitiesList;
import org.altano.app.models.User;
import org.altano.app.twilio.chat.ChatActivity;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity-level state: mList is refilled in place on each load, and progressBar stays visible
 * until the second request answers or either request fails.
 */
public class RecentActivity extends AppCompatActivity implements View.OnClickListener {

    private final List<RecentActivitiesList> mList = new ArrayList<>();
    private RecentActivitiesAdapter recentActivitiesAdapter;
    private Dialog progressBar;
    private ImageView ivBack;
    private RecyclerView recyclerView;
    private TextView tvRecordNotFound;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the content draw behind the status bar while
        // keeping the inset layout steady.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_recent_activities);
        // Must run before initialize(), because initialize() attaches the click listener to
        // ivBack, which is only assigned here.
        initializeToolbar();
        initialize();
        progressBar = Util.loadingDialog(this);
        progressBar.show();
        // The request is asynchronous; its callbacks use recyclerView and the adapter, which the
        // lines below assign before this method returns.
        hitRecentActivitiesRequest();
        recyclerView = findViewById(R.id.rvRecentActivities);
        recentActivitiesAdapter = new RecentActivitiesAdapter(mList, (history) -> {
            Intent intent = new Intent(RecentActivity.this, ChatActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("chatData", history.getChannel());
            bundle.putBoolean("is_chat", true);
            // The chat partner is whichever side of the channel is not the current user. The
            // user's numeric id is turned into a string to match the channel's ids. If it equals
            // receiverId, the partner is the sender; otherwise it is the receiver.
            bundle.putString("receiver_id", ("" + Util.getUserData().getId()).equals(history.getChannel().getReceiverId()) ? history.getChannel().getSenderId() : history.getChannel().getReceiverId());
            bundle.putString("receiver_name", history.getChatPartnerDisplayName());
            bundle.putString("channel_name", history.getChannel().getChannelUniqueName());
            intent.putExtras(bundle);
            startActivity(intent);
        });
        recyclerView.setAdapter(recentActivitiesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

    }

    private void initialize() {
        tvRecordNotFound = findViewById(R.id.tv_record_not_found);
        // ivBack must already be set by initializeToolbar(); onClick compares against this same
        // reference.
        ivBack.setOnClickListener(this);
    }

    private void initializeToolbar() {
        TextView tvTitle = findViewById(R.id.tvToolbarTitle);
        tvTitle.setText(getString(R.string.title_recent_activity));
        tvTitle.setVisibility(View.VISIBLE);
        ivBack = findViewById(R.id.ivToolbarBack);
        ivBack.setVisibility(View.VISIBLE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Routes view inflation through ViewPump so its registered interceptors apply to this
        // activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void goBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onClick(View view) {
        if (view == ivBack) {
            goBack();
        }

    }

    /**
     * Calls and chats come from two requests chained one after the other, so both lists exist when
     * they are merged. With no connection, the dialog is dismissed at once and nothing is loaded.
     */
    private void hitRecentActivitiesRequest() {
        if (!Util.isConnectingToInternet(this)) {
            progressBar.dismiss();
            Util.showToastMsg(this, "Please make sure your device is connected with internet.");
            return;
        }
        String token = Utilities.getInstance(this).getStringPreferences("userAccessToken");
        Call<List<RecentActivities>> mRecentActivitiesCall = AppController.getApiService().getRecentActivityResponse(token);
        mRecentActivitiesCall.enqueue(new Callback<List<RecentActivities>>() {
            @Override
            public void onResponse(Call<List<RecentActivities>> call, Response<List<RecentActivities>> recentActivitiesResponseResponse) {
                // A null body, for example from an error response, counts as an empty list, and
                // the chain still goes on to fetch message history.
                List<RecentActivities> activities = new ArrayList<>();
                List<RecentActivities> backendRecentActivities = recentActivitiesResponseResponse.body();
                if (backendRecentActivities != null) {
                    activities.addAll(backendRecentActivities);
                }
                Call<List<MessageHistory>> messageHistoryCall = AppController.getApiService().getMessageHistory(token);
                messageHistoryCall.enqueue(new Callback<List<MessageHistory>>() {
                    @Override
                    public void onResponse(Call<List<MessageHistory>> messageHistoryResponse, Response<List<MessageHistory>> response) {
                        // The dialog is dismissed here and not after the first request, so it
                        // covers both round trips.
                        progressBar.dismiss();
                        List<MessageHistory> messageHistoryList = response.body();
                        if (messageHistoryList == null) messageHistoryList = new ArrayList<>();
                        // The empty-state text appears only when both sources are empty; either
                        // one alone is enough to build the list.
                        if (!activities.isEmpty() || !messageHistoryList.isEmpty()) {
                            updateRecentCallList(activities, messageHistoryList);
                        } else {
                            tvRecordNotFound.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<MessageHistory>> call, Throwable t) {
                        Util.showToastMsg(getApplicationContext(), "Something went wrong, server not responding");
                        progressBar.dismiss();
                    }
                });
            }

            @Override
            public void onFailure(Call<List<RecentActivities>> call, Throwable t) {
                Util.showToastMsg(getApplicationContext(), "Something went wrong, server not responding");
                progressBar.dismiss();
            }
        });
    }

    /**
     * Turns both lists into display rows, newest first. A row gets a date header only when its
     * calendar day differs from the row above. The first row always gets a header, reading "Today"
     * when it falls on the current day.
     */
    private void updateRecentCallList(List<RecentActivities> activities, List<MessageHistory> messageHistoryList) {
        User user = Util.getUserData();
        List<HasVisibleDate> mergedList = new ArrayList<>(activities.size() + messageHistoryList.size());
        mergedList.addAll(activities);
        mergedList.addAll(messageHistoryList);
        // Compares the second item with the first, so later timestamps sort first (descending).
        Collections.sort(mergedList, (first, second) -> Long.valueOf(second.getVisibleDate()).compareTo(Long.valueOf(first.getVisibleDate())));
        mList.clear();
        String previousDate = "";
        for (int i = 0; i < mergedList.size(); i++) {
            HasVisibleDate item = mergedList.get(i);
            RecentActivitiesList recentActivity = new RecentActivitiesList();
            long timeInMillis = item.getVisibleDate();
            String date = getTimeFromMilliSeconds(timeInMillis);
            if (i == 0) {
                // first date should be shown
                String currentDate = getTimeFromMilliSeconds(System.currentTimeMillis());
                // Dates are compared as formatted day strings, so two times on the same calendar
                // day in the default time zone match whatever their hour.
                if (currentDate.equalsIgnoreCase(date))
                    recentActivity.setDateHeader("Today");
                else
                    recentActivity.setDateHeader(date);
            } else if (previousDate.equalsIgnoreCase(date)) {
                // An empty header tells the row to hide its date because it shares the day of the
                // row above.
                recentActivity.setDateHeader("");
            } else {
                recentActivity.setDateHeader(date);
            }
            previousDate = date;
            recentActivity.setCallEndTime(Utilities.getInstance(this).getTimeFromMiliSeconds(timeInMillis));
            if (item instanceof RecentActivities) {
                RecentActivities recentActivities = (RecentActivities) item;
                // If the current user placed the call, the other party is the receiver, so the
                // receiver's name is shown; otherwise the sender's name is shown.
                recentActivity.setName(recentActivities.getSenderId() == user.getId() ? recentActivities.getReceiverDisplayName() : recentActivities.getSenderDisplayName());
                recentActivity.setType(recentActivities.getType());
                // A call counts as missed when it has no positive whole-second duration. A call
                // lasting under one second also counts as missed, since the integer division
                // rounds it to 0.
                recentActivity.setMissed(getDurationString(recentActivities.getCallStartTime(), recentActivities.getCallEndTime()) == null);
                recentActivity.setBaseObject(recentActivities);
            } else if (item instanceof MessageHistory) {
                MessageHistory recentChatActivity = (MessageHistory) item;
                recentActivity.setName(recentChatActivity.getChatPartnerDisplayName());
                recentActivity.setType("chat");
                // For chats the missed flag is reused to mark conversations with unread messages.
                recentActivity.setMissed(recentChatActivity.getUnreadMessages() > 0);
                recentActivity.setBaseObject(recentChatActivity);
            }
            mList.add(recentActivity);
        }
        // The adapter holds mList, so one full notify after refilling redraws every row.
        recentActivitiesAdapter.notifyDataSetChanged();
        tvRecordNotFound.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns h:mm:ss, m:ss or plain seconds, or null when the whole-second difference is zero or
     * negative. Example: start 0 and end 3,725,000 ms give 3725 s, which is 1 h 2 min 5 s, so
     * "1:02:05". 125 s gives "2:05", and 45 s gives "45".
     */
    private String getDurationString(long startTime, long endTime) {
        long diff = (endTime - startTime) / 1000;
        if (diff <= 0) return null;
        long seconds = diff;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        seconds %= 60;
        minutes %= 60;
        if (hours > 0)
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        else if (minutes > 0)
            return String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
        else
            return String.valueOf(seconds);
    }

    private static String getTimeFromMilliSeconds(long timeInMiliSeconds) {
        Date date = new Date();
        date.setTime(timeInMiliSeconds);
        // Full month name, day and year in the default locale. The result is used both as header
        // text and as the same-day key.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
        return sdf.format(date);
    }

}
