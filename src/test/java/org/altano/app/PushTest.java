/*
 * Checks how the app reacts to server pushes. Each test makes StubServer queue a push, usually by
 * calling the app's API client as another user. It collects the payload with pushes and replays it
 * through deliver into MyFirebaseMessagingService. Effects are read from Robolectric shadows:
 * posted notifications and their saved tap intents, started activities, global broadcasts via
 * broadcastSent and local ones via localBroadcasts. A payload has to be taken before it can be
 * delivered, and one payload may be delivered several times.
 */
package org.altano.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.altano.app.activities.HomeScreen;
import org.altano.app.activities.SignInActivity;
import org.altano.app.fcm.MyFirebaseMessagingService;
import org.altano.app.twilio.VideoActivity;
import org.altano.app.twilio.chat.ChatActivity;
import org.altano.app.utils.Utilities;
import org.altano.stubserver.StubServer;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push: the payloads of the stub server's push outbox, handed to MyFirebaseMessagingService as FCM delivers them. */
public class PushTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Waits for pushes to this user in the server's outbox and takes them. */
    static List<Map<String, String>> pushes(int userId) {
        List<Map<String, String>> out = new ArrayList<>();
        // waitFor retries until addAll reports a change, that is until takePushes yields a
        // payload, so a normal return holds at least one. Each call sees only pushes not taken
        // before, which is why pushes(me.id).get(0) can be repeated to get the next push.
        waitFor(() -> out.addAll(server.takePushes(userId)));
        return out;
    }

    /** Delivers a payload as FCM does ("title"/"body" keys carry the notification part), then lets the app react. */
    static void deliver(Map<String, String> data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x").setData(data);
        // The map always becomes the data payload. A notification part is added only when a title
        // key is present, and a missing body is passed on as null.
        if (data.containsKey("title")) message.setNotification(data.get("title"), data.get("body"));
        // setupService creates a new service and runs its onCreate, so each delivery goes to a
        // fresh instance.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message.build());
        // Runs what the service posted to the main looper, such as activity starts, so assertions
        // right after deliver see it. Work on other threads still has to be awaited with waitFor,
        // as the cadet test does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns a live list that fills as matching local broadcasts arrive. The receiver has to be
     * registered before the event, because LocalBroadcastManager does not replay earlier
     * broadcasts.
     */
    static List<String> localBroadcasts(Context context, String action) {
        List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter(action));
        return heard;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private boolean broadcastSent(String action) {
        // Sees only broadcasts sent through the application context, not LocalBroadcastManager
        // ones, and returns true at the first intent whose action matches.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
        return false;
    }

    private static void sendChat(StubServer.Account from, int to, String text, String channel) throws Exception {
        // Runs the send synchronously as the sender, with the recipient id passed as a string; the
        // resulting push is picked up later with pushes.
        AppController.getApiService().sendTwilioChatNotification(from.accessToken, "" + to, text, "chat", channel).execute();
    }

    @Test
    public void waitingRoomPushNotifiesWithATapIntoTheWaitingRoom() throws Exception {
        StubServer.Account me = signIn();
        server.makeAmbassador(me.id, true, false);
        // Registered before the push so the local broadcast sent while handling it is captured;
        // the last assertion expects it exactly once.
        List<String> heard = localBroadcasts(app, MyFirebaseMessagingService.CHAT_WAITING_ROOM_USERS_UPDATED);
        AppController.getApiService().addUserToChatWaitingRoom(server.createUser(uniqueEmail(), "Jo Doe", null).accessToken).execute();
        deliver(pushes(me.id).get(0));

        // The waiting-room notification is looked up under id 0, while chat notifications below
        // are looked up by the sender's id.
        Notification n = notifications().getNotification(0);
        assertEquals("Someone wants to chat", shadowOf(n).getContentTitle());
        assertEquals("Jo Doe is waiting for an Ambassador.", shadowOf(n).getContentText());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeScreen.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(MyFirebaseMessagingService.ACTION_SHOW_CHAT_WAITING_ROOM, false));
        assertEquals(List.of(MyFirebaseMessagingService.CHAT_WAITING_ROOM_USERS_UPDATED), heard);
    }

    @Test
    public void callPushDuringAnotherCallIsAnsweredBusy() throws Exception {
        StubServer.Account me = signIn();
        StubServer.Account first = server.createUser(uniqueEmail(), "Robin Doe", null);
        StubServer.Account second = server.createUser(uniqueEmail(), "Kim Doe", null);
        AppController.getApiService().callUser(first.accessToken, me.id, "video").execute();
        deliver(pushes(me.id).get(0));
        // getNextStartedActivity also removes the intent it returns, so the null check after the
        // second push covers only what that push started.
        assertNotNull(shadowOf(app).getNextStartedActivity());

        AppController.getApiService().callUser(second.accessToken, me.id, "voice").execute();
        deliver(pushes(me.id).get(0));
        assertNull(shadowOf(app).getNextStartedActivity());
        // pushes waits for the busy reply, which reaches the second caller as a push of type busy.
        assertTrue(pushes(second.id).toString().contains("\"type\":\"busy\""));
    }

    @Test
    public void chatPushRefreshesTheTokenNotifiesWithATapIntoTheChatAndAnnouncesIt() throws Exception {
        StubServer.Account me = signIn();
        StubServer.Account sender = server.createUser(uniqueEmail(), "jo doe", null);
        sendChat(sender, me.id, "Hi there", "chat_a");
        deliver(pushes(me.id).get(0));
        // The token refresh finishes in the background, so the preference is polled rather than
        // read at once.
        waitFor(() -> Utilities.getInstance(app).getStringPreferences("twilioAccessToken").equals("chat:" + me.twilioIdentity));

        Notification n = notifications().getNotification(sender.id);
        assertEquals("Jo Doe", shadowOf(n).getContentTitle());
        assertEquals("Hi there", shadowOf(n).getContentText());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("" + sender.id, tap.getStringExtra("receiver_id"));
        assertEquals("chat_a", tap.getStringExtra("channel_name"));
        assertTrue(broadcastSent(MyFirebaseMessagingService.ACTION_NEW_CHAT));
    }

    @Test
    public void eachSendersChatNotificationOpensItsOwnChat() throws Exception {
        StubServer.Account me = signIn();
        StubServer.Account dana = server.createUser(uniqueEmail(), "Dana Doe", null);
        StubServer.Account riley = server.createUser(uniqueEmail(), "Riley Doe", null);
        sendChat(dana, me.id, "Hi", "chat_d");
        deliver(pushes(me.id).get(0));
        sendChat(riley, me.id, "Hello", "chat_r");
        deliver(pushes(me.id).get(0));
        // Both notifications are still present because each is posted under its sender's id, and
        // each tap intent names its own sender.
        for (StubServer.Account sender : List.of(dana, riley)) {
            Intent tap = shadowOf(notifications().getNotification(sender.id).contentIntent).getSavedIntent();
            assertEquals("" + sender.id, tap.getStringExtra("receiver_id"));
        }
    }

    @Test
    public void noChatNotificationForTheChatOpenOnScreen() throws Exception {
        StubServer.Account me = signIn();
        StubServer.Account sender = server.createUser(uniqueEmail(), "Jo Doe", null);
        // These two preferences mark which chat is open. A push for that same channel posts no
        // notification but still broadcasts ACTION_NEW_CHAT.
        Utilities.getInstance(app).saveBooleanPreferences("isUserOnChatScreen", true);
        Utilities.getInstance(app).saveStringPreferences("channel_name", "chat_a");
        sendChat(sender, me.id, "Hi there", "chat_a");
        deliver(pushes(me.id).get(0));
        assertEquals(0, notifications().size());
        assertTrue(broadcastSent(MyFirebaseMessagingService.ACTION_NEW_CHAT));

        sendChat(sender, me.id, "Elsewhere", "chat_b");
        deliver(pushes(me.id).get(0));
        assertEquals(1, notifications().size());
    }

    @Test
    public void nothingArrivesWhileSignedOutOrWithNotificationsOff() throws Exception {
        String email = uniqueEmail();
        // Signs in through the real screens rather than signIn, so the device token sent at
        // sign-in is exercised. The steps are: enter the email, wait for the dialog naming it,
        // then open the emailed link.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText(email);
        signIn.findViewById(R.id.btnSignin).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(email));
        Robolectric.buildActivity(SignInActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(server.mailOutbox(email)))).setup();
        Utilities prefs = Utilities.getInstance(app);
        waitFor(() -> prefs.getBooleanPreferences("isUserLogedIn"));
        int me = server.userIdByEmail(email);
        // The device token from the firebase stand-in was sent at sign-in.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), new JSONObject(server.userJson(me)).getString("deviceId"));
        // Drops the starts made during sign-in, so the null check below sees only what the pushes
        // started.
        shadowOf(app).clearNextStartedActivities();

        StubServer.Account caller = server.createUser(uniqueEmail(), "Robin Doe", null);
        AppController.getApiService().callUser(caller.accessToken, me, "video").execute();
        Map<String, String> ring = pushes(me).get(0);
        // The same ring is delivered three times: signed out, signed in with notifactionSetting
        // true, and with it false. Only the last starts VideoActivity, so true means notifications
        // are off.
        prefs.saveBooleanPreferences("isUserLogedIn", false);
        deliver(ring);
        prefs.saveBooleanPreferences("isUserLogedIn", true);
        prefs.saveBooleanPreferences("notifactionSetting", true);
        deliver(ring);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(AppController.getInstance().isCallConnected());

        prefs.saveBooleanPreferences("notifactionSetting", false);
        deliver(ring);
        assertEquals(VideoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** My session ended on the server, so the cadet consent lookup answers 401: the call still rings and the chat still notifies, both asking consent. */
    @Test
    public void cadetCallAndChatAskConsentWhenTheLookupFails() throws Exception {
        StubServer.Account me = signIn();
        StubServer.Account cadet = server.createUser(uniqueEmail(), "Cal Cadet", Map.of("member_type", "Cadet"));
        AppController.getApiService().callUser(cadet.accessToken, me.id, "voice").execute();
        Map<String, String> ring = pushes(me.id).get(0);
        sendChat(cadet, me.id, "Hi", "chat_c");
        Map<String, String> chat = pushes(me.id).get(0);
        // Both payloads are taken before logging out; after logout, the consent lookup made while
        // handling them answers 401.
        AppController.getApiService().putLogout(me.accessToken).execute();

        deliver(ring);
        // The call screen starts only after the lookup returns, so the start is polled for instead
        // of read right after deliver.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), call.getComponent().getClassName());
        assertTrue(call.getBooleanExtra("show_cadet_consent", false));
        deliver(chat);
        // The chat notification likewise appears only after its lookup, and its tap intent also
        // asks for consent.
        waitFor(() -> notifications().size() == 1);
        assertTrue(shadowOf(notifications().getNotification(cadet.id).contentIntent).getSavedIntent().getBooleanExtra("show_cadet_consent", false));
    }
}
