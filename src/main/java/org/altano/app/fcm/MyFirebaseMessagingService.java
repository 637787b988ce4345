/*
 * Turns Firebase push messages into notifications, broadcasts or an incoming call screen, but only
 * for a logged-in user who has not switched notifications off. onMessageReceived reads either a
 * top-level "action" key or an "aps" JSON string, and dispatches on the "action" or "type" inside
 * it. Calls go through createAudioVideoCall, which checks the receiver id and, for cadet senders,
 * fetches consent before starting VideoActivity. A call-connected flag in AppController marks a
 * call in progress, and every path that starts no call screen resets it. Chat pushes refresh the
 * Twilio chat token, post a per-sender notification, and create the shared ChatClient once a token
 * is stored.
 */
package org.altano.app.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ErrorInfo;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.altano.app.ApiResponse.CadetConsentResponse;
import org.altano.app.ApiResponse.TwilioChatTokenResponse;
import org.altano.app.AppController;
import org.altano.app.R;
import org.altano.app.activities.HomeScreen;
import org.altano.app.models.User;
import org.altano.app.twilio.VideoActivity;
import org.altano.app.twilio.chat.ChatActivity;
import org.altano.app.utils.JSONHelper;
import org.altano.app.utils.StatusCode;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Android runs onMessageReceived for each data push; the private helpers only run from it or from
 * the Retrofit and Twilio callbacks it starts.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "VoiceFCMService";
    /**
     * Local broadcast action, so receivers must register through LocalBroadcastManager to hear it.
     */
    public static final String CHAT_WAITING_ROOM_USERS_UPDATED = "chatWaitingRoomUsersUpdated";
    /**
     * Used as a boolean extra key on the HomeScreen intent, not as a broadcast action.
     */
    public static String ACTION_SHOW_CHAT_WAITING_ROOM = "com.altano.SHOW_CHAT_WAITING_ROOM";

    /**
     * ACTION_NEW_CHAT, ACTION_START_SURVEY and ACTION_SHOW_CADET_CONSENT go out through
     * Context.sendBroadcast, so their receivers register with Context.registerReceiver, not
     * LocalBroadcastManager.
     */
    public static String ACTION_NEW_CHAT = "com.objectivezer.CHAT_ARRIVED";
    public static String ACTION_START_SURVEY = "com.objectivezer.START_SURVEY";
    public static String ACTION_SHOW_CADET_CONSENT = "com.objectivezer.SHOW_CADET_CONSENT";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "Received onMessageReceived()");
        Log.d(TAG, "Received onMessageReceived(): " + remoteMessage);
        Log.d(TAG, "Bundle data keys: " + remoteMessage.getData().keySet());
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // A logged-out user gets nothing from any push, not even incoming calls.
        if (!Utilities.getInstance(getApplicationContext()).getBooleanPreferences("isUserLogedIn")) {
            return;
        }

        try {
            // A true value in this preference means notifications are off, and the whole message
            // is then dropped.
            boolean isNotificationOff = Utilities.getInstance(getApplicationContext()).getBooleanPreferences("notifactionSetting");
            Log.e("Notification value: ", "" + isNotificationOff);
            if (isNotificationOff) {
                return;
            }

            // Two payload shapes are handled. A top-level "action" key is checked first, so a
            // message that has both it and "aps" is handled only by the "action" branch.
            Map<String, String> data = remoteMessage.getData();

            // Text Forwarding Notification
            if (data != null && data.containsKey("action")) {
                String action = data.get("action");
                if (action.equalsIgnoreCase("openChatWaitingRoom")) {
                    RemoteMessage.Notification notification = remoteMessage.getNotification();
                    // The title and body come from the notification part of the message, not from
                    // the data map.
                    showTextForwardingNotification(notification);

                    //Broadcast intent
                    Intent i = new Intent(CHAT_WAITING_ROOM_USERS_UPDATED);
                    // Tells any open waiting-room screen to reload its user list alongside the
                    // system notification.
                    LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(i);
                } else if(action.equalsIgnoreCase("takeSurvey")) {
                    broadcastStartSurvey();
                }
            } else if(data != null && data.containsKey("aps")) {
                // "aps" is a JSON string inside the data map. Parsing it, or any getString on a
                // missing key, throws a JSONException that the outer catch only prints.
                JSONObject aps = new JSONObject(data.get("aps"));
                // If "aps" has an "action", its "type" is never looked at, even when both keys are
                // present.
                if (aps.has("action")) {
                    String action = aps.getString("action");
                    if(action.equalsIgnoreCase("callVeteransHotline")) {
                        Intent i = new Intent("CALL_VETERANS_HOTLINE_BROADCAST");
                        LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(i);
                    } else if(action.equalsIgnoreCase("callingAmbassadors")) {
                        Intent i = new Intent("CALLING_AMBASSADORS_BROADCAST");
                        LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(i);
                    }
                } else if(aps.has("type")) {
                    String streamType = aps.getString("type");
                    if (streamType.equalsIgnoreCase("video") || streamType.equalsIgnoreCase("voice")) {
                        // The flag acts as a single-call guard. A second voice or video push while
                        // it is true gets a "busy" report to the server instead of a call screen.
                        if (!(AppController.getInstance().isCallConnected())) {
                            // The flag is set before the asynchronous work in
                            // createAudioVideoCall, so a push arriving during the consent lookup
                            // is already answered as busy.
                            AppController.getInstance().setCallConnected(true);
                            wakeUpScreen();
                            createAudioVideoCall(aps);
                        } else {
                            // Only the server is told. The caller's side learns of it through its
                            // own "busy" push, which shows a toast and closes its call screen
                            // through cancelCall.
                            notifyBusyStatus();
                        }
                    } else if (streamType.equalsIgnoreCase("cancel")) {
                        cancelCall(aps);
                    } else if (streamType.equalsIgnoreCase("busy")) {
                        // onMessageReceived does not run on the main thread, so the toast is
                        // posted to the main looper.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            Util.showToastMsg(getApplicationContext(), "Ambassador is busy at the moment");
                        });
                        cancelCall(aps);
                    } else if (streamType.equalsIgnoreCase("chat")) {
                        Log.e(TAG, "Chat Info");
                        // The token request is asynchronous, and createChat runs without waiting
                        // for it. setupNotifcationForChat reads whatever "twilioAccessToken" is
                        // stored at that moment.
                        hitTwilioChatTokenRequest();

                        wakeUpScreen(); //remove this line if you dont want to switch on the screen when new message arrived.
                        Log.e(TAG, "Calling Create Chat");
                        createChat(aps); // creates chat notification

                        // Sent even when createChat returns early because the user is already
                        // viewing that channel.
                        broadcastChatArrived();
                    } else if (streamType.equalsIgnoreCase("survey")) {
                        broadcastStartSurvey();
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed payload is only printed; no notification or broadcast follows for that
            // message.
            e.printStackTrace();
        }

    }

    /**
     * Builds the waiting-room notification that opens HomeScreen with the
     * ACTION_SHOW_CHAT_WAITING_ROOM extra set to true.
     */
    private void showTextForwardingNotification(RemoteMessage.Notification notification) {
        Intent intent = new Intent(this, HomeScreen.class);
        // NEW_TASK is needed to start an activity from outside an activity context. SINGLE_TOP
        // reuses a HomeScreen already on top instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ACTION_SHOW_CHAT_WAITING_ROOM, true);
        // FLAG_ONE_SHOT lets the pending intent fire only once.
        PendingIntent resultIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_action_bar_24dp)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setSound(soundUri)
                .setContentIntent(resultIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(new long[0]);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification must name a channel or it is not shown. Creating a channel
        // that already exists does not make a second one, so repeating this on every message is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("oz_notification_channel", "Objective Zero", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId(notificationChannel.getId());
        }
        if (notificationManager != null) {
            // The fixed id 0 means each new waiting-room notification replaces the previous one.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }

    private void broadcastChatArrived() {
        Intent i = new Intent(ACTION_NEW_CHAT);
        sendBroadcast(i);
    }

    /**
     * Reached both from a top-level "takeSurvey" action and from an "aps" type of "survey".
     */
    private void broadcastStartSurvey() {
        Log.d(MyFirebaseMessagingService.class.toString(), "Survey Broadcast");
        Intent i = new Intent(ACTION_START_SURVEY);
        sendBroadcast(i);
    }

    /**
     * Builds a chat notification for a message on "channel_name". Cadet senders need a consent
     * lookup first, so their notification appears only once that request is answered.
     */
    private void createChat(JSONObject aps) {
        String senderId, senderName, message;
        try {
            message = aps.getString("alert");
            String channelName = aps.getString("channel_name");

            // The message is skipped only when its channel matches the stored current channel and
            // the chat screen is open. For example, with "A" stored and the screen open, a message
            // on "A" is skipped but a message on "B" still notifies.
            boolean isUserOnChatScreen = Utilities.getInstance(getApplicationContext()).getBooleanPreferences("isUserOnChatScreen");
            String previousChannel = Utilities.getInstance(MyFirebaseMessagingService.this).getStringPreferences("channel_name");
            if (channelName.equals(previousChannel)) {
                if (isUserOnChatScreen) {
                    Log.e(TAG, "Returning from chat: ");
                    return;
                }
            }
            Log.e("Channel Name: ", channelName);
            // "senderDetail" is itself a JSON string that is parsed a second time. A missing "id"
            // throws and ends this method without a notification.
            JSONObject senderDetail = new JSONObject(aps.getString("senderDetail"));
            // A missing "isCadet" counts as 0, so the sender is treated as a non-cadet and no
            // consent lookup is made.
            Integer isCadet = JSONHelper.getJSONInt(senderDetail, "isCadet", 0);
            Log.d(TAG, "isCadet " + isCadet);
            senderId = senderDetail.getString("id");
            // The display name falls back from "name" to "username", and then to an empty string
            // when both are missing or empty.
            senderName = JSONHelper.getJSONString(senderDetail, "name", null);
            if(senderName == null || senderName.isEmpty()) {
                senderName = JSONHelper.getJSONString(senderDetail, "username", "");
            }

            Intent intent = new Intent(this, ChatActivity.class);
            Bundle b = new Bundle();
            b.putBoolean("is_chat", true);
            b.putString("receiver_id", senderId);
            b.putString("receiver_name", senderName);
            // Each word of the name is capitalized for the notification title; the extras keep the
            // raw name.
            final String notificationTitle = Util.capitalizeAllWords(senderName);
            b.putString("channel_name", channelName);
            // Only the cadet path adds "show_cadet_consent" to the bundle; non-cadet chat intents
            // carry no such key.
            if (isCadet == 0) {
                setupNotifcationForChat(b, message, senderId, notificationTitle);
            } else {
                final String accessToken = Utilities.getInstance(MyFirebaseMessagingService.this).getStringPreferences("userAccessToken");
                // The bundle and message are captured by the callback, so the notification is
                // posted only once the consent request is answered.
                Call<CadetConsentResponse> call = AppController.getApiService().fetchCadetConsent(accessToken, senderId);
                call.enqueue(new Callback<CadetConsentResponse>() {
                    @Override
                    public void onResponse(Call<CadetConsentResponse> call, Response<CadetConsentResponse> response) {
                        // An error status has no body, so consent is unknown and the chat asks for it.
                        boolean showCadetConsent = response.body() == null || !response.body().getHasConsented();
                        b.putBoolean("show_cadet_consent", showCadetConsent);
                        setupNotifcationForChat(b, message, senderId, notificationTitle);
                    }
                    @Override
                    public void onFailure(Call<CadetConsentResponse> call, Throwable t) {
                        // If the request itself fails, no notification is shown for this message.
                        Log.d(TAG, "fetch isCadet call failure");
                    }
                });
            }

        } catch (JSONException e) {
            Log.e("JSON Exception: ", e.toString());
        }

    }

    /**
     * Posts the chat notification with the prepared extras, then makes sure a shared ChatClient
     * exists.
     */
    private void setupNotifcationForChat(Bundle b, String message, String senderId, String title) {

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtras(b);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        // The parsed sender id is the request code, so different senders get separate pending
        // intents. Android tells pending intents apart by request code and intent but ignores
        // extras.
        PendingIntent resultIntent = PendingIntent.getActivity(this, Integer.parseInt(senderId), intent, PendingIntent.FLAG_ONE_SHOT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_action_bar_24dp)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(resultIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(new long[0]);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("oz_notification_channel", "Objective Zero", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId(notificationChannel.getId());
        }

        if (notificationManager != null) {
            // Using the sender id as the notification id keeps one notification per sender, and a
            // newer message replaces the older one. senderId must parse as an int, otherwise
            // NumberFormatException is thrown where the PendingIntent is made.
            notificationManager.notify(Integer.parseInt(senderId) /* ID of notification */, notificationBuilder.build());
        }

        // Only a non-empty stored token leads to createChatClient. hitTwilioChatTokenRequest saves
        // that token under this key.
        String token = Utilities.getInstance(getApplicationContext()).getStringPreferences("twilioAccessToken");
        if (!token.equalsIgnoreCase("")) {
            createChatClient(token);
        }
    }

    private void createChatClient(String token) {
        // The client is created only while AppController holds none. Once onSuccess stores one,
        // later messages skip this block.
        if (AppController.getInstance().getChatClient() == null) {
            ChatClient.Properties props;
            try {
                props = new ChatClient.Properties.Builder()
                        .setRegion("us1")
                        .createProperties();
                ChatClient.create(getApplicationContext(), token, props, new CallbackListener<ChatClient>() {
                    @Override
                    public void onSuccess(ChatClient chatClient) {
                        // The created client is kept in AppController, where the rest of the app
                        // can reuse it.
                        AppController.getInstance().setChatClient(chatClient);
                        Log.e("P Channel create", "success");
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        super.onError(errorInfo);
                        Log.e("Error Callback", errorInfo.toString());
                        Log.e("P Channel create", "Failed");
                    }

                });
            } catch (Exception e) {
            }

        }
    }

    private void notifyBusyStatus() {
        final String accessToken = Utilities.getInstance(MyFirebaseMessagingService.this).getStringPreferences("userAccessToken");
        // The cancel-call endpoint is given "busy", and the result is ignored either way. The
        // call-connected flag is left unchanged because it belongs to the call already in
        // progress.
        Call<Void> call = AppController.getApiService().cancelCall(accessToken, "busy");
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

            }
        });
    }

    private void cancelCall(JSONObject aps) {
        User user = Util.getUserData();
        try {
            // Only the intended receiver closes its call screen. A missing "receiver_id" throws,
            // is printed, and nothing is broadcast.
            if (aps.getInt("receiver_id") == user.getId()) {
                Intent intent = new Intent();
                // Sent locally; the call screen must register for this action through
                // LocalBroadcastManager.
                intent.setAction("com.adc.oz.action.twilio.cancel");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void createAudioVideoCall(JSONObject aps) {
        User user = Util.getUserData();
        // A missing "receiver_id" becomes -1, which does not match the user's id, so the push is
        // dropped and the flag is reset.
        int receiverId = JSONHelper.getJSONInt(aps, "receiver_id", -1);
        if (receiverId == user.getId()) {
            String type = JSONHelper.getJSONString(aps, "type", "");
            String twilioReceiverToken = JSONHelper.getJSONString(aps, "twilio_receivertoken", null);
            // A missing "senderDetail" gives null here, and the lookups below run on that null.
            JSONObject senderDetail = JSONHelper.getJSONObject(aps, "senderDetail", null);
            Integer isCadet = JSONHelper.getJSONInt(senderDetail, "isCadet", 0);
            Log.d(TAG, "isCadet " + isCadet);
            String senderId = JSONHelper.getJSONString(senderDetail, "id", null);
            String senderName = JSONHelper.getJSONString(senderDetail, "name", null);
            if(senderName == null || senderName.isEmpty()) {
                senderName = JSONHelper.getJSONString(senderDetail, "username", "");
            }
            String senderProfilePic = JSONHelper.getJSONString(senderDetail, "profile_img", null);
            // Both the Twilio room token and the sender id are required. Without either one, no
            // screen starts and the call-connected flag is cleared so later calls are not refused
            // as busy.
            if (twilioReceiverToken != null && senderId != null) {
                if (isCadet == 0) {
                    startVideoCallActivity(type, twilioReceiverToken, senderId, senderName, senderProfilePic, false);
                } else {
                    final String accessToken = Utilities.getInstance(MyFirebaseMessagingService.this).getStringPreferences("userAccessToken");
                    // A final copy is needed because senderName was reassigned above and the
                    // anonymous callback can only capture effectively final locals.
                    final String finalSenderName = senderName;
                    Call<CadetConsentResponse> call = AppController.getApiService().fetchCadetConsent(accessToken, senderId);
                    call.enqueue(new Callback<CadetConsentResponse>() {
                        @Override
                        public void onResponse(Call<CadetConsentResponse> call, Response<CadetConsentResponse> response) {
                            // For cadet senders, the consent flag comes from the server before the
                            // call screen opens. An error status has no body, so the screen asks.
                            boolean showCadetConsent = response.body() == null || !response.body().getHasConsented();
                            startVideoCallActivity(type, twilioReceiverToken, senderId, finalSenderName, senderProfilePic, showCadetConsent);
                        }
                        @Override
                        public void onFailure(Call<CadetConsentResponse> call, Throwable t) {
                            Log.d(TAG, "fetch isCadet call failure");
                            // A failed consent lookup starts no screen, so the flag is cleared
                            // here as on the other give-up paths.
                            AppController.getInstance().setCallConnected(false);
                        }
                    });
                }
            } else {
                AppController.getInstance().setCallConnected(false);
            }
        } else {
            AppController.getInstance().setCallConnected(false);
        }
    }

    /**
     * Starts VideoActivity directly from the service with everything the call screen needs in its
     * extras.
     */
    private void startVideoCallActivity(String type, String accessToken, String senderId, String senderName, String senderProfilePic, boolean showCadetConsent) {
        Intent intent = new Intent(this, VideoActivity.class);
        Bundle b = new Bundle();
        // The match is case-sensitive here, while onMessageReceived compared the type ignoring
        // case. So is_video_call is true only for exactly "video", and "voice" gives false.
        b.putBoolean("is_video_call", type.equals("video"));
        b.putString("access_token", accessToken);
        b.putString("sender_id", senderId);
        b.putString("sender_name", senderName);
        b.putString("sender_profile_pic", senderProfilePic);
        b.putBoolean("show_cadet_consent", showCadetConsent);
        intent.putExtras(b);
        // NEW_TASK is required to start an activity from a service. NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep the call screen off the back stack and out of recent apps once
        // it is left.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    /**
     * Packs the call details into one bundle under "cadetBroadcastBundle" and sends it as a global
     * ACTION_SHOW_CADET_CONSENT broadcast.
     */
    private void broadcastShowCodetConsent(String type, String accessToken, String senderId, String senderName, String senderProfilePic) {
        Log.d(MyFirebaseMessagingService.class.toString(), "Show Cadet Consent Broadcast");
        final Bundle cadetConsentBundle = new Bundle();
        cadetConsentBundle.putString("type", type);
        cadetConsentBundle.putString("twilioToken", accessToken);
        cadetConsentBundle.putString("senderId", senderId);
        cadetConsentBundle.putString("senderName", senderName);
        cadetConsentBundle.putString("senderProfilePic", senderProfilePic);
        Intent i = new Intent(ACTION_SHOW_CADET_CONSENT);
        i.putExtra("cadetBroadcastBundle", cadetConsentBundle);
        sendBroadcast(i);
    }

    /**
     * Turns the screen on for an incoming call or chat, but only when the device is not already
     * interactive.
     */
    private void wakeUpScreen() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        if (powerManager == null) {
            return;
        }
        boolean isScreenOn = powerManager.isInteractive();
        Log.e("screen on", "" + isScreenOn);
        if (!isScreenOn) {
            // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock switch the screen on.
            // ON_AFTER_RELEASE keeps it lit briefly after release.
            PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
            // The 10000 ms timeout releases each lock by itself, which is why no release call
            // follows.
            wl.acquire(10000);
            PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
            wl_cpu.acquire(10000);

        }
    }

    private void hitTwilioChatTokenRequest() {
        // Without connectivity no token is requested, and the previously stored one stays in use.
        if (!Util.isConnectingToInternet(MyFirebaseMessagingService.this)) {
            Util.showToastMsg(MyFirebaseMessagingService.this, "Please make sure your device is connected with internet.");
            return;
        }
        String accessToken = Utilities.getInstance(MyFirebaseMessagingService.this).getStringPreferences("userAccessToken");
        String twilioIdentity = Utilities.getInstance(getApplicationContext()).getStringPreferences("twilioIdentity");
        Call<TwilioChatTokenResponse> call = AppController.getApiService().getTwilioChatToken(accessToken, twilioIdentity);
        call.enqueue(new Callback<TwilioChatTokenResponse>() {
            @Override
            public void onResponse(Call<TwilioChatTokenResponse> call, Response<TwilioChatTokenResponse> response) {
                // A 401 status is checked before the body, since an error response carries no
                // parsed body.
                if (response.code() == 401) {
                    Util.showToastMsg(getApplicationContext(), getString(R.string.error_unauthorized));
                    return;
                }
                try {
                    // The body also has its own response code, and only StatusCode.SUCCESS leads
                    // to saving the token.
                    int responseCode = response.body().getResponseCode();
                    if (responseCode == StatusCode.SUCCESS) {
                        String chatToken = response.body().getChatToken().getTwilioChatToken();
                        // Stored for setupNotifcationForChat, which creates the ChatClient from it
                        // on the next chat message.
                        Utilities.getInstance(getApplicationContext()).saveStringPreferences("twilioAccessToken", chatToken);

                    } else {
                        Util.showToastMsg(getApplicationContext(), response.body().getMessage());
                    }
                } catch (Exception e) {
                    // Any exception here, including a null body on a non-401 error status, ends in
                    // this generic toast.
                    Util.showToastMsg(getApplicationContext(), "Something went wrong");
                }
            }

            @Override
            public void onFailure(Call<TwilioChatTokenResponse> call, Throwable t) {
                Util.showToastMsg(getApplicationContext(), "Something went wrong, server not responding");
            }
        });
    }

    /**
     * Static so screens can clear notifications without a service instance. cancelAll removes
     * every notification this app has posted, both the waiting-room one and each per-sender chat
     * notification.
     */
    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
