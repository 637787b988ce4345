/*
 * Tests chat between the signed-in app user and other stub-server accounts across ChatActivity,
 * the home screen's Favorites and Messages tabs, RecentActivity and the assistant chat's actions.
 * The other side is a second ChatClient made by device with a token the server issues; it opens or
 * fetches channels through partnerOpens and channel and writes with send, while ChatStore.messages
 * exposes every body written to a channel, so tests can check what the app itself sent. Callbacks
 * land in Got and are awaited with waitFor; started() finds activities the app launched and
 * dialog() finds shown alerts. Bodies starting with MARK or ACTION are in-band signals that the
 * chat screen turns into status, notices or actions instead of showing their text.
 */
package org.altano.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelListener;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatStore;
import com.twilio.chat.Member;
import com.twilio.chat.Message;
import com.twilio.chat.StatusListener;

import org.altano.app.activities.AboutActivity;
import org.altano.app.activities.EmergencyActivity;
import org.altano.app.activities.HomeScreen;
import org.altano.app.activities.RecentActivity;
import org.altano.app.activities.ResourcesDetailActivity;
import org.altano.app.fcm.MyFirebaseMessagingService;
import org.altano.app.interfaces.ApiInterface;
import org.altano.app.models.TwilioChatChannel;
import org.altano.app.models.User;
import org.altano.app.twilio.VideoActivity;
import org.altano.app.twilio.chat.ChatActivity;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;
import org.altano.stubserver.StubServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat between two users: the app is one user; the other user's device is the stub server plus a second chat client. */
public class ChatTest extends AppTest {
    /**
     * Prefix of a control message; the keyword follows it directly, as in MARK +
     * "UserIsOnlineOnChat", and both the app and the partner devices in these tests build them
     * that way.
     */
    private static final String MARK = "!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,";
    /**
     * Prefix of an assistant action; a JSON object with "function" and usually "id" follows it.
     */
    private static final String ACTION = "!@#123MobileObject_split:";
    /**
     * Result listener for join and addByIdentity, whose outcome is never awaited; later polling
     * shows their effect.
     */
    private static final StatusListener DONE = new StatusListener() {
        @Override
        public void onSuccess() {
        }
    };

    /**
     * Text chat enabled every day of the week from 0 to 86399 seconds, the whole day, so the
     * partner is available whenever the test runs.
     */
    private static final Map<String, Object> AVAILABLE = Map.of("is_available_textChat", true, "time_range_start", "0",
            "time_range_end", "86399", "days_available", "Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday");

    /**
     * Holds the onSuccess result; callers poll value with waitFor until it is set, so a callback
     * that never succeeds ends in waitFor's timeout.
     */
    private static class Got<T> extends CallbackListener<T> {
        T value;

        @Override
        public void onSuccess(T result) {
            value = result;
        }
    }

    private static ApiInterface api() {
        return AppController.getApiService();
    }

    private static String chatToken(StubServer.Account who) throws Exception {
        // The server issues the chat token for the pair of access token and chat identity.
        return api().getTwilioChatToken(who.accessToken, who.twilioIdentity).execute().body().getChatToken().getTwilioChatToken();
    }

    /** A device signed in to chat as this user, with the token the stub server gives. */
    private static ChatClient device(StubServer.Account who) throws Exception {
        Got<ChatClient> got = new Got<>();
        // Creation reports through the callback, so the client is only usable after the wait
        // below.
        ChatClient.create(AppController.getInstance(), chatToken(who), new ChatClient.Properties.Builder().createProperties(), got);
        waitFor(() -> got.value != null);
        return got.value;
    }

    private static Channel channel(ChatClient client, String name) {
        Got<Channel> got = new Got<>();
        // Looks the channel up by its unique name and waits for the lookup to succeed.
        client.getChannels().getChannel(name, got);
        waitFor(() -> got.value != null);
        return got.value;
    }

    /** The partner's device starts a chat with me: the channel the stub server names, created and joined, me added. */
    private static Channel partnerOpens(StubServer.Account partner, StubServer.Account me) throws Exception {
        // The server names the channel for the partner and this user; the app gets the same name
        // for the reverse pair, which is how both ends meet.
        String name = api().getTwilioChatChannel(partner.accessToken, "" + me.id).execute().body().getTwilioChatChannel().getChannelUniqueName();
        ChatClient client = device(partner);
        // Creation is not awaited; channel() then polls the lookup until the created channel can
        // be found.
        client.getChannels().channelBuilder().withUniqueName(name).withType(Channel.ChannelType.PUBLIC).build(new Got<>());
        Channel c = channel(client, name);
        // Joining and adding this user are not awaited either; later steps wait on what the app
        // shows.
        c.join(DONE);
        c.getMembers().addByIdentity(me.twilioIdentity, DONE);
        return c;
    }

    private static void send(Channel c, String body) {
        // Fire and forget: each test waits on the message's effect, not on the send.
        c.getMessages().sendMessage(Message.options().withBody(body), new Got<>());
    }

    private static List<String> bodies(String channel) {
        List<String> out = new ArrayList<>();
        // One "author:body" string per message in write order, so a test can check who wrote what:
        // identity u1 writing Hi gives "u1:Hi".
        for (Message m : ChatStore.messages(channel)) out.add(m.getAuthor() + ":" + m.getMessageBody());
        return out;
    }

    /** The chat screen as a map pin or a favorite opens it. */
    private static Intent chatIntent(StubServer.Account me, StubServer.Account partner) throws Exception {
        Intent intent = new Intent(AppController.getInstance(), ChatActivity.class);
        intent.putExtra("participantUser", new Gson().fromJson(server.userJson(partner.id), User.class));
        // The chat channel the server gives this user for the partner, as the screen expects in
        // its extras.
        intent.putExtra("chatData", api().getTwilioChatChannel(me.accessToken, "" + partner.id).execute().body().getTwilioChatChannel());
        return intent;
    }

    private static String channelName(Intent chat) {
        return ((TwilioChatChannel) chat.getParcelableExtra("chatData")).getChannelUniqueName();
    }

    private static View row(RecyclerView list, int position) {
        // Rows appear after the data loads, so this waits until the list has more children than
        // position.
        waitFor(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private static View rowWith(RecyclerView list, String text) {
        View[] out = new View[1];
        waitFor(() -> {
            // Every child is checked on each poll, so with several matches the last one on screen
            // is returned.
            for (int i = 0; i < list.getChildCount(); i++) if (screenText(list.getChildAt(i)).contains(text)) out[0] = list.getChildAt(i);
            return out[0] != null;
        });
        return out[0];
    }

    /** The next started activity of this class (others started meanwhile are skipped). */
    private static Intent started(Class<?> cls) {
        Intent[] out = new Intent[1];
        waitFor(() -> {
            Intent i;
            // getNextStartedActivity removes each intent it returns, so skipped intents are gone
            // for later calls too; the loop stops at the first match and leaves later intents
            // queued.
            while (out[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent().getClassName().equals(cls.getName())) out[0] = i;
            }
            return out[0] != null;
        });
        return out[0];
    }

    private static AlertDialog dialog(String title) {
        AlertDialog[] out = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && d.isShowing() && screenText(d.getWindow().getDecorView()).contains(title)) out[0] = (AlertDialog) d;
            return out[0] != null;
        });
        return out[0];
    }

    @Test
    public void chatWithAFavoriteBothWays() throws Exception {
        StubServer.Account partner = server.createUser(uniqueEmail(), "Sam Partner", AVAILABLE);
        StubServer.Account me = signIn();
        api().addFavoriteUser(me.accessToken, partner.id).execute();

        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.tab_favorites).performClick();
        // The chat icon on the favorite's row opens the chat.
        row(home.findViewById(R.id.rvFavorites), 0).findViewById(R.id.ivChat).performClick();
        Intent intent = started(ChatActivity.class);
        String name = channelName(intent);

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // The app writes its online marker once its chat is set up; waiting on it means the
        // channel exists under this name.
        waitFor(() -> bodies(name).contains(me.twilioIdentity + ":" + MARK + "UserIsOnlineOnChat"));
        Channel other = channel(device(partner), name);
        // The app added the partner to the channel it made.
        assertNotNull("the partner was added", other.getMembers().getMember(partner.twilioIdentity));
        List<String> seen = new ArrayList<>();
        boolean[] typing = new boolean[1];
        // Listening from the partner's device records each body and whether typing started.
        other.addListener(new ChannelListener() {
            @Override
            public void onMessageAdded(Message m) {
                seen.add(m.getMessageBody());
            }

            @Override
            public void onTypingStarted(Channel c, Member m) {
                typing[0] = true;
            }
        });

        ((EditText) chat.findViewById(R.id.messageInput)).setText("Hi Sam");
        chat.findViewById(R.id.sendButton).performClick();
        // Sending from the app both delivers the text and signals typing to the partner.
        waitFor(() -> seen.contains("Hi Sam") && typing[0]);
        // The partner was away, so the push went out to the partner's device.
        waitFor(() -> server.takePushes(partner.id).toString().contains("Hi Sam"));

        // The partner says it is online and types; the app shows the typing line and, after the
        // next message, Online in the toolbar.
        send(other, MARK + "UserIsOnlineOnChat");
        other.typing();
        waitFor(() -> chat.findViewById(R.id.tv_type).getVisibility() == View.VISIBLE);
        send(other, "Hello back");
        waitFor(() -> screenText(chat.findViewById(R.id.recycler_view)).contains("Hello back"));
        assertEquals("Online", ((TextView) chat.findViewById(R.id.tvToolbarOnline)).getText().toString());
        ((EditText) chat.findViewById(R.id.messageInput)).setText("Good to see you");
        chat.findViewById(R.id.sendButton).performClick();
        waitFor(() -> seen.contains("Good to see you"));
        // The earlier poll took the partner's pushes, so any left here would have come after the
        // partner went online.
        assertTrue("no push while the partner is online", server.takePushes(partner.id).isEmpty());
    }

    @Test
    public void messagesTabListsChatsAndOpensOne() throws Exception {
        StubServer.Account me = signIn();
        StubServer.Account sam = server.createUser(uniqueEmail(), "Sam Partner", null);
        StubServer.Account kim = server.createUser(uniqueEmail(), "Kim Later", null);
        // Sam opens a chat with this user and writes first, so the Messages tab has one unread
        // chat.
        send(partnerOpens(sam, me), "Are you there?");
        // Sign-in stores the chat token; the Favorites tab then makes the chat client.
        Utilities.getInstance(AppController.getInstance()).saveStringPreferences("twilioAccessToken", chatToken(me));

        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        waitFor(() -> AppController.getInstance().getChatClient() != null);
        assertEquals(me.twilioIdentity, AppController.getInstance().getChatClient().getMyIdentity());
        home.findViewById(R.id.tab_messages).performClick();
        RecyclerView list = home.findViewById(R.id.rvRecentActivities);
        TextView time = rowWith(list, "Sam Partner").findViewById(R.id.tvTime);
        // The unread chat's time is tinted red and the tab shows its new-messages icon.
        assertEquals("unread", ContextCompat.getColor(home, R.color.oz_red), time.getCurrentTextColor());
        TextView tab = home.findViewById(R.id.tab_messages);
        assertEquals(R.drawable.ic_tab_messages_new, shadowOf(tab.getCompoundDrawables()[1]).getCreatedFromResId());

        send(partnerOpens(kim, me), "Me too");
        // A second chat arrives; the broadcast makes the home screen reload the list.
        home.sendBroadcast(new Intent(MyFirebaseMessagingService.ACTION_NEW_CHAT));
        waitFor(() -> list.getChildCount() == 2);
        // Newest first: Kim's row carries the Today header, and Sam's row on the same day has no
        // header.
        assertTrue(screenText(row(list, 0)).startsWith("Today\nKim Later"));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.tv_date).getVisibility());

        row(list, 1).performClick();
        Intent intent = started(ChatActivity.class);
        // The opened chat names Sam as the receiver.
        assertEquals("" + sam.id, intent.getStringExtra("receiver_id"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        rowWith(chat.findViewById(R.id.recycler_view), "Are you there?");
    }

    @Test
    public void recentActivityMergesCallsAndChatsUnderDayHeaders() throws Exception {
        StubServer.Account me = signIn();
        StubServer.Account sam = server.createUser(uniqueEmail(), "Sam Partner", null);
        send(partnerOpens(sam, me), "Hello");
        // Noon yesterday, then noon three days ago, so day headers do not depend on the clock time
        // of the run.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.add(Calendar.DATE, -1);
        long yesterday = noon.getTimeInMillis();
        noon.add(Calendar.DATE, -2);
        long older = noon.getTimeInMillis();
        // A 60-second voice call yesterday, a video call 90 seconds earlier with equal start and
        // end, and a 5-second voice call three days ago.
        api().addRecentActivity(me.accessToken, sam.id, "" + (yesterday - 60000), "" + yesterday, "voice").execute();
        api().addRecentActivity(me.accessToken, sam.id, "" + (yesterday - 90000), "" + (yesterday - 90000), "video").execute();
        api().addRecentActivity(me.accessToken, sam.id, "" + (older - 5000), "" + older, "voice").execute();

        RecentActivity screen = Robolectric.buildActivity(RecentActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rvRecentActivities);
        // Four rows: today's chat, then the three calls newest first.
        waitFor(() -> list.getChildCount() == 4);
        SimpleDateFormat day = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
        // Only the first row of each day shows a header, so the earlier call yesterday has none
        // and is read as an empty string.
        String[] headers = {"Today", day.format(yesterday), "", day.format(older)};
        for (int i = 0; i < 4; i++) {
            TextView date = row(list, i).findViewById(R.id.tv_date);
            assertEquals(headers[i], date.getVisibility() == View.VISIBLE ? date.getText().toString() : "");
            assertTrue(screenText(row(list, i)).contains("Sam Partner"));
        }
        int red = ContextCompat.getColor(screen, R.color.oz_red);
        // The video call with equal start and end is missed and tinted red; the answered voice
        // call is not.
        assertTrue("missed call", ((TextView) row(list, 2).findViewById(R.id.tvTime)).getCurrentTextColor() == red);
        assertFalse(((TextView) row(list, 1).findViewById(R.id.tvTime)).getCurrentTextColor() == red);

        // I am the channel's receiver: the chat opens with its sender.
        row(list, 0).performClick();
        assertEquals("" + sam.id, started(ChatActivity.class).getStringExtra("receiver_id"));
    }

    @Test
    public void unansweredTextOffersTheWaitingRoomThenTheHotline() throws Exception {
        StubServer.Account ann = server.createUser(uniqueEmail(), "Ann Ambassador", null);
        // Ann gives support, which makes the unanswered text flow apply to her chat.
        server.makeAmbassador(ann.id, true, false);
        StubServer.Account me = signIn();
        Intent intent = chatIntent(me, ann);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        String name = channelName(intent);
        waitFor(() -> bodies(name).contains(me.twilioIdentity + ":" + MARK + "UserIsOnlineOnChat"));
        ((EditText) chat.findViewById(R.id.messageInput)).setText("Anyone there?");
        chat.findViewById(R.id.sendButton).performClick();

        // Within a minute of the unanswered text the app offers to find another ambassador.
        idle(60);
        // Declining writes the declined marker, and the chat then shows a prompt row that opens
        // the same dialog again.
        dialog("Find an Available Ambassador").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> bodies(name).contains(me.twilioIdentity + ":" + MARK + "UserDeclinedTextForwarding"));
        rowWith(chat.findViewById(R.id.recycler_view), "Tap here to notify").performClick();
        // Accepting writes the forwarded marker and puts this user in the chat waiting room, seen
        // here through another account.
        dialog("Find an Available Ambassador").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> bodies(name).contains(me.twilioIdentity + ":" + MARK + "UserTextWasForwarded"));
        StubServer.Account other = server.createUser(uniqueEmail(), "Ola Other", null);
        assertTrue("in the waiting room", api().fetchUsersInChatWaitingRoom(other.accessToken).execute().body()
                .stream().anyMatch(u -> u.userId == me.id));

        // Another four minutes without an answer bring the immediate-help dialog, whose positive
        // button opens EmergencyActivity.
        idle(240);
        dialog("Receive Immediate Help").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(EmergencyActivity.class);
    }

    @Test
    public void assistantChatActionOpensAResource() throws Exception {
        StubServer.Account me = signIn();
        ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
        HomeScreen home = controller.get();
        home.findViewById(R.id.home_assistant_chat).performClick();
        // The assistant chat is started for a result, and home is paused as another screen covers
        // it.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        controller.pause();

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, request.intent).setup().get();
        // The chat screen sets the assistant channel in the user data; it must equal what the
        // server stores for this user.
        waitFor(() -> Util.getUserData().getAssistantSID1() != null);
        String sid = Util.getUserData().getAssistantSID1();
        assertEquals(sid, new Gson().fromJson(server.userJson(me.id), User.class).getAssistantSID1());
        // The app greets the assistant with Hi on that channel.
        waitFor(() -> bodies(sid).contains(me.twilioIdentity + ":Hi"));

        Channel assistant = channel(device(server.createUser(uniqueEmail(), "Assistant", null)), sid);
        // An openResource action finishes the chat with a result; handing it back to home and
        // resuming it opens the resource with id r2.
        send(assistant, ACTION + "{\"function\": \"openResource\", \"id\": \"r2\"}");
        waitFor(chat::isFinishing);
        shadowOf(home).receiveResult(request.intent, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
        controller.resume();
        assertEquals("r2", started(ResourcesDetailActivity.class).getStringExtra("resource_id"));
    }

    @Test
    public void chatHidesMarkersAndParsesAssistantActions() throws Exception {
        StubServer.Account me = signIn();
        StubServer.Account sam = server.createUser(uniqueEmail(), "Sam Partner", null);
        Channel other = partnerOpens(sam, me);
        // The partner writes plain text, four markers, an answered-forwarding marker with its text
        // and an openChat action.
        for (String body : new String[]{"Plain words", MARK + "UserIsOnlineOnChat", MARK + "UserDeclinedTextForwarding",
                MARK + "UserTextWasForwarded", MARK + "UserTextForwardingWasAnswered,Message=Answered words",
                ACTION + "{\"function\": \"openChat\"}"}) send(other, body);
        Channel mine = channel(device(me), other.getUniqueName());
        // This user's own device writes a declined marker and an answered marker with text that
        // must stay hidden.
        send(mine, MARK + "UserDeclinedTextForwarding");
        send(mine, MARK + "UserTextForwardingWasAnswered,Message=Hidden words");

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent(me, sam)).setup().get();
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        rowWith(list, "Plain words");
        String text = screenText(list);
        // Of the eight messages only four rows remain: the plain text and three notices, checked
        // by their texts below.
        assertEquals(4, list.getAdapter().getItemCount());
        for (String shown : new String[]{"The user opted to notify", "Answered words", "Tap here to notify"}) assertTrue(shown, text.contains(shown));
        assertFalse(text, text.contains("!@#") || text.contains("Hidden words"));

        // An action without a function and the offline marker add no rows; the offline marker only
        // changes the toolbar.
        send(other, ACTION + "{\"id\": \"5\"}");
        send(other, MARK + "UserIsOfflineOnChat");
        waitFor(() -> "Offline".equals(((TextView) chat.findViewById(R.id.tvToolbarOnline)).getText().toString()));
        assertFalse("an action without a function is ignored", chat.isFinishing());
        assertEquals(4, list.getAdapter().getItemCount());
        // openUrl finishes the chat with RESULT_OK, the action in lower case and the URL as
        // idToAction, which home reads.
        send(other, ACTION + "{\"function\": \"openUrl\", \"id\": \"https://portal.example/help\"}");
        waitFor(chat::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
        assertEquals("openurl", shadowOf(chat).getResultIntent().getStringExtra("action"));
        assertEquals("https://portal.example/help", shadowOf(chat).getResultIntent().getStringExtra("idToAction"));
    }

    @Test
    public void homeActsOnAssistantCallAndWebPageActions() {
        signIn();
        ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
        HomeScreen home = controller.get();
        home.findViewById(R.id.home_assistant_chat).performClick();
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        controller.pause();
        // The chat's result arrives while home is paused; on resume, startvideo opens a video call
        // screen.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("action", "startvideo"));
        controller.resume();
        assertTrue(started(VideoActivity.class).getBooleanExtra("is_video_call", false));
        // openurl opens AboutActivity with the URL and the auto-pilot flag set.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("action", "openurl").putExtra("idToAction", "https://portal.example/help"));
        Intent page = started(AboutActivity.class);
        assertEquals("https://portal.example/help", page.getStringExtra(AboutActivity.EXTRA_URL));
        assertTrue(page.getBooleanExtra(AboutActivity.EXTRA_IS_AUTO_PILOT, false));
    }

    @Test
    public void cadetConsentBeforeTheChat() throws Exception {
        StubServer.Account me = signIn();
        StubServer.Account cadet = server.createUser(uniqueEmail(), "Cal Cadet", Map.of("member_type", "Cadet"));
        // A cadet writes first, so opening that chat checks for consent.
        send(partnerOpens(cadet, me), "Hi, I am a cadet");
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.tab_messages).performClick();
        rowWith(home.findViewById(R.id.rvRecentActivities), "Cal Cadet").performClick();
        Intent intent = started(ChatActivity.class);

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Refusing consent closes the chat.
        dialog("Cadet Consent").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(chat::isFinishing);

        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Accepting records consent on the server, keeps the chat open and loads the cadet's
        // message.
        dialog("Cadet Consent").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> {
            try {
                return api().fetchCadetConsent(me.accessToken, "" + cadet.id).execute().body().getHasConsented();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertFalse(chat.isFinishing());
        rowWith(chat.findViewById(R.id.recycler_view), "Hi, I am a cadet");

        // A push's show_cadet_consent asks without the check.
        Robolectric.buildActivity(ChatActivity.class, new Intent(intent).putExtra("show_cadet_consent", true)).setup();
        dialog("Cadet Consent");
    }

    /** A chat or recent-activity row bound again for another entry (a recycled row) keeps no text, tint or tap of the last one. */
    @Test
    public void reboundRowsShowOnlyTheirNewEntry() throws Exception {
        StubServer.Account me = signIn();
        StubServer.Account sam = server.createUser(uniqueEmail(), "Sam Partner", null);
        Channel other = partnerOpens(sam, me);
        send(other, MARK + "UserTextWasForwarded");
        send(channel(device(me), other.getUniqueName()), MARK + "UserDeclinedTextForwarding");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent(me, sam)).setup().get();
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        // The partner's forwarded marker and this user's declined marker leave a prompt row that
        // reads Tap here to notify.
        View prompt = rowWith(list, "Tap here to notify");
        // A third item arrives, giving the list a position to rebind the prompt row to.
        send(other, MARK + "UserDeclinedTextForwarding");
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("The user opted to notify additional ambassadors that they want to chat right now.\n",
                screenText(rebind(list, prompt, 2)));
        assertFalse("no forwarding tap", prompt.performClick());
        // Bound for position 0 it shows no visible text.
        assertEquals("", screenText(rebind(list, prompt, 0)));

        // One day back, so the call row sits under another day than today's chat.
        long yesterday = System.currentTimeMillis() - 86400000L;
        api().addRecentActivity(me.accessToken, sam.id, "" + (yesterday - 60000), "" + yesterday, "voice").execute();
        RecentActivity screen = Robolectric.buildActivity(RecentActivity.class).setup().get();
        RecyclerView recent = screen.findViewById(R.id.rvRecentActivities);
        waitFor(() -> recent.getChildCount() == 2);
        // Today's chat row bound again for the call at position 1 keeps no icon tint and no click
        // handler from the chat.
        View chatRow = rebind(recent, row(recent, 0), 1);
        assertNull(((ImageView) chatRow.findViewById(R.id.ivIcon)).getColorFilter());
        assertFalse("no chat opens", chatRow.performClick());
    }

    @Test
    public void newChatKeepsItsConversationOnPauseAndResume() throws Exception {
        StubServer.Account sam = server.createUser(uniqueEmail(), "Sam Partner", null);
        StubServer.Account me = signIn();
        Intent intent = chatIntent(me, sam);
        String name = channelName(intent);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatActivity chat = controller.get();
        // The online marker shows the screen has joined the new channel.
        waitFor(() -> bodies(name).contains(me.twilioIdentity + ":" + MARK + "UserIsOnlineOnChat"));
        ((EditText) chat.findViewById(R.id.messageInput)).setText("Hi Sam");
        chat.findViewById(R.id.sendButton).performClick();
        waitFor(() -> bodies(name).contains(me.twilioIdentity + ":Hi Sam"));

        controller.pause().resume();
        idle(1);
        assertTrue("the conversation is kept", bodies(name).contains(me.twilioIdentity + ":Hi Sam"));
        // Resuming does not load the conversation twice: the list holds the one sent message, and
        // the online marker adds no row.
        assertEquals("shown once", 1, ((RecyclerView) chat.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void cadetChatAsksConsentWhenTheCheckFails() throws Exception {
        StubServer.Account me = signIn();
        StubServer.Account cadet = server.createUser(uniqueEmail(), "Cal Cadet", Map.of("member_type", "Cadet"));
        send(partnerOpens(cadet, me), "Hi, I am a cadet");
        Utilities.getInstance(AppController.getInstance()).saveStringPreferences("twilioAccessToken", chatToken(me));
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.tab_messages).performClick();
        rowWith(home.findViewById(R.id.rvRecentActivities), "Cal Cadet").performClick();
        Intent intent = started(ChatActivity.class);
        // Logging out on the server makes the later consent check fail.
        api().putLogout(me.accessToken).execute();

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // The consent dialog still shows when the check fails, and the cadet's message loads
        // behind it.
        dialog("Cadet Consent");
        rowWith(chat.findViewById(R.id.recycler_view), "Hi, I am a cadet");
    }
}
