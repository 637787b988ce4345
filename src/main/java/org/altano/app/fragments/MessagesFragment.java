/*
 * Shows the signed-in user's chat conversations as a newest-first list grouped under day headers,
 * and opens a chat screen when a row is tapped. Each onResume fetches the message history with the
 * stored access token. A broadcast receiver registered there refetches the history whenever a
 * new-chat broadcast arrives, until onPause unregisters it. A successful fetch is turned into rows
 * in the shared mList that backs the adapter, and the host activity's tab icon is switched between
 * the new-messages and no-messages states. The channel of the last tapped row is remembered so
 * that the next rebuild shows it as read.
 */
package org.altano.app.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rollbar.android.Rollbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.altano.app.AppController;
import org.altano.app.R;
import org.altano.app.activities.EmergencyActivity;
import org.altano.app.activities.SettingsActivity;
import org.altano.app.adapters.RecentActivitiesAdapter;
import org.altano.app.fcm.MyFirebaseMessagingService;
import org.altano.app.interfaces.OZTabManager;
import org.altano.app.models.MessageHistory;
import org.altano.app.models.RecentActivitiesList;
import org.altano.app.twilio.chat.ChatActivity;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessagesFragment extends Fragment implements View.OnClickListener {
    /**
     * Backing list handed to the adapter once; renderMessageList clears and refills it in place
     * and then notifies the adapter, so the reference must not be replaced.
     */
    private final List<RecentActivitiesList> mList = new ArrayList<>();

    private TextView tvRecordNotFound;
    private OZTabManager tabManager;
    private RecyclerView recyclerView;
    private Dialog progressBar;
    private ImageView ivSetting, ivEmergencyCall;

    private Rollbar rollbar;
    private RecentActivitiesAdapter recentActivitiesAdapter;
    /**
     * Unique name of the channel most recently opened from this list; the next rebuild shows the
     * matching row as not missed, then resets this to null so later rebuilds use the server's
     * unread count again.
     */
    private String userJustViewedChannelId;

    public MessagesFragment() {
        // Required empty public constructor
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_recent_activities, container, false);
        initializeToolbar(view);
        initialize(view);
        // Rollbar is initialised and tagged with the current user's id, name and email each time
        // the view is created; the instance kept in rollbar reports fetch failures.
        Rollbar.init(getContext(), getContext().getString(R.string.rollbar_token), "production");
        Rollbar.instance().setPersonData(String.valueOf(Util.getUserData().getId()), Util.getUserData().getUserName(), Util.getUserData().getEmail());
        rollbar = Rollbar.instance();
        recyclerView = view.findViewById(R.id.rvRecentActivities);
        recentActivitiesAdapter = new RecentActivitiesAdapter(mList, messageHistory -> {
            // Recorded before the chat opens so that the refresh on returning here marks this
            // conversation read even if the server still reports unread messages.
            userJustViewedChannelId = messageHistory.getChannel().getChannelUniqueName();

            Intent chatActivity = new Intent(view.getContext(), ChatActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("chatData", messageHistory.getChannel());
            bundle.putBoolean("is_chat", true);
            // The chat partner is whichever side of the channel is not the current user: when the
            // user's id, as a string, equals the channel's receiver id, the sender is the partner;
            // otherwise the receiver is.
            if (("" + Util.getUserData().getId()).equals(messageHistory.getChannel().getReceiverId())) {
                bundle.putString("receiver_id", messageHistory.getChannel().getSenderId());
            } else {
                bundle.putString("receiver_id", messageHistory.getChannel().getReceiverId());
            }
            bundle.putString("receiver_name", messageHistory.getChatPartnerDisplayName());
            bundle.putString("channel_name", messageHistory.getChannel().getChannelUniqueName());
            bundle.putBoolean("chatPartnerIsCadet", messageHistory.getChatPartnerIsCadet());
            chatActivity.putExtras(bundle);
            startActivity(chatActivity);
        });
        recyclerView.setAdapter(recentActivitiesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OZTabManager, or this cast throws ClassCastException;
        // the tab icon updates read this field and skip themselves while it is null.
        tabManager = (OZTabManager) activity;
    }

    private void initialize(View view) {
        tvRecordNotFound = view.findViewById(R.id.tv_record_not_found);
    }

    private void initializeToolbar(View view) {
        TextView tvToolbarTitle = view.findViewById(R.id.tvToolbarTitle);
        tvToolbarTitle.setText(getString(R.string.title_messages));
        tvToolbarTitle.setVisibility(View.VISIBLE);
        ivSetting = view.findViewById(R.id.ivToolbarMenu);
        ivSetting.setVisibility(View.VISIBLE);
        ivEmergencyCall = view.findViewById(R.id.ivToolbarFilter);
        ivEmergencyCall.setVisibility(View.VISIBLE);
        ivEmergencyCall.setOnClickListener(this);
        ivSetting.setOnClickListener(this);
    }

    private void downloadMessages() {
        // Without a connection only a toast is shown and no request is sent, so the list keeps
        // whatever it showed before.
        if (!Util.isConnectingToInternet(getContext())) {
            Util.showToastMsg(getContext(), "Please make sure your device is connected with internet.");
            return;
        }

        String token = Utilities.getInstance(getContext()).getStringPreferences("userAccessToken");

        AppController.getApiService().getMessageHistory(token).enqueue(new Callback<List<MessageHistory>>() {
            @Override
            public void onResponse(Call<List<MessageHistory>> call, Response<List<MessageHistory>> response) {
                progressBar.dismiss();
                List<MessageHistory> messageHistoryList = response.body();
                // A missing body is handled the same as an empty history: the empty-state text
                // replaces the list and the tab shows no new messages.
                if (messageHistoryList == null) {
                    messageHistoryList = new ArrayList<>();
                }
                if (messageHistoryList.isEmpty()) {
                    tvRecordNotFound.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    if (tabManager != null) {
                        tabManager.showNoMessagesIconOnTab();
                    }
                } else {
                    renderMessageList(messageHistoryList);
                    updateTabBar(messageHistoryList);
                }
            }

            @Override
            public void onFailure(Call<List<MessageHistory>> call, Throwable t) {
                Util.showToastMsg(getContext(), "Something went wrong, server not responding");
                progressBar.dismiss();
                rollbar.error(t.toString() + " :: " + "Error in onFailure in download message");
            }

        });
    }

    private void updateTabBar(List<MessageHistory> messageHistoryList) {
        if (tabManager == null) {
            return;
        }
        // The loop stops at the first conversation with unread messages, so the final icon is new
        // messages if any entry has unread messages and no messages otherwise; for unread counts
        // 0, 0, 3 it sets no, no, then new and returns.
        for (MessageHistory messageHistory : messageHistoryList) {
            if (messageHistory.getUnreadMessages() > 0) {
                tabManager.showNewMessagesIconOnTab();
                return;
            } else {
                tabManager.showNoMessagesIconOnTab();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh loading dialog is made on every resume before the fetch, and the fetch callbacks
        // dismiss it.
        progressBar = Util.loadingDialog(getContext());
        downloadMessages();
        // Registered here and unregistered in onPause so the two calls stay paired; unregistering
        // a receiver that is not registered throws IllegalArgumentException.
        getContext().registerReceiver(newChatMessageReceiver, new IntentFilter(MyFirebaseMessagingService.ACTION_NEW_CHAT));
    }

    @Override
    public void onPause() {
        getContext().unregisterReceiver(newChatMessageReceiver);
        super.onPause();
    }

    /**
     * Each new-chat broadcast triggers a full refetch of the history rather than an update of a
     * single row.
     */
    private BroadcastReceiver newChatMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            downloadMessages();
        }
    };

    private void renderMessageList(List<MessageHistory> messageHistoryList) {
        // Sorts newest first by visible date: m2 is compared to m1, so a later message comes
        // before an earlier one.
        Collections.sort(messageHistoryList, (m1, m2) -> Long.valueOf(m2.getVisibleDate()).compareTo(Long.valueOf(m1.getVisibleDate())));
        mList.clear();
        // Day string of the previous row; a row gets a header only when its day differs from this,
        // so each day's rows sit under one header.
        String lastDate = "";
        for (int i = 0; i < messageHistoryList.size(); i++) {
            MessageHistory messageHistory = messageHistoryList.get(i);
            RecentActivitiesList recentActivitiesList = new RecentActivitiesList();
            long visibleDate = messageHistory.getVisibleDate();
            String date = getTimeFromMilliSeconds(visibleDate);
            // Only the first row can be labelled Today, when its day string matches the current
            // day's; for example, two rows from today and one from an earlier day get the headers
            // Today, empty, and that earlier day's formatted date.
            if (i == 0) {
                if (getTimeFromMilliSeconds(System.currentTimeMillis()).equalsIgnoreCase(date)) {
                    recentActivitiesList.setDateHeader("Today");
                } else {
                    recentActivitiesList.setDateHeader(date);
                }
            } else {
                if (lastDate.equalsIgnoreCase(date)) {
                    recentActivitiesList.setDateHeader("");
                } else {
                    recentActivitiesList.setDateHeader(date);
                }
            }
            recentActivitiesList.setCallEndTime(Utilities.getInstance(getContext()).getTimeFromMiliSeconds(visibleDate));
            recentActivitiesList.setName(messageHistory.getChatPartnerDisplayName());
            recentActivitiesList.setType("chat");
            // The channel comparison ignores case; without a match, a row counts as missed when it
            // has at least one unread message.
            if (userJustViewedChannelId != null && userJustViewedChannelId.equalsIgnoreCase(messageHistory.getChannel().getChannelUniqueName())) {
                recentActivitiesList.setMissed(false);
                userJustViewedChannelId = null;
            } else {
                recentActivitiesList.setMissed(messageHistory.getUnreadMessages() > 0);
            }
            recentActivitiesList.setBaseObject(messageHistory);
            mList.add(recentActivitiesList);
            lastDate = date;
        }
        recentActivitiesAdapter.notifyDataSetChanged();
        tvRecordNotFound.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Formats a timestamp as month name, day and year in the default locale and time zone, so two
     * timestamps on the same local calendar day give equal strings; renderMessageList relies on
     * that equality for grouping.
     */
    private static String getTimeFromMilliSeconds(long milliSeconds) {
        Date currentTime = new Date();
        currentTime.setTime(milliSeconds);
        return new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(currentTime);
    }

    @Override
    public void onClick(View view) {
        if (view == ivSetting) {
            Intent intent = new Intent(getContext(), SettingsActivity.class);
            startActivity(intent);
        }
        if (view == ivEmergencyCall) {
            Intent intent = new Intent(getContext(), EmergencyActivity.class);
            startActivity(intent);
        }
    }
}
