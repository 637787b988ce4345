/*
 * Drives the call screen VideoActivity through whole calls, with a signed-in app user from AppTest
 * and other accounts created on the stub server. A ring reaches this device when a push the server
 * queued for the user is handed to deliver; the other side of the call is a second Video room
 * joined with a token taken from the server's reply or from the ring push. Each test shares the
 * application shadow, the media players captured in players as ring sounds are made, and the setup
 * in callHost. answerRing, recentCall, pushed and everyAmbassadorRungDeclines wrap the steps that
 * several tests repeat.
 */
package org.altano.app;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.Room;
import com.twilio.video.Video;

import org.altano.app.activities.HomeScreen;
import org.altano.app.models.RecentActivities;
import org.altano.app.models.User;
import org.altano.app.twilio.VideoActivity;
import org.altano.app.utils.Utilities;
import org.altano.stubserver.StubServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.altano.app.PushTest.deliver;
import static org.altano.app.PushTest.pushes;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Calls through VideoActivity; the other device is played through the stub server and the video stand-in. */
public class CallsTest extends AppTest {
    /**
     * Its shadow grants and denies permissions and records the activities the push service starts,
     * which answerRing reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in creation order, so players.get(0) is the first ring sound
     * the call screen made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** The host grants camera and microphone and has the ring sounds. */
    @Before
    public void callHost() {
        // Set before every test; the tests about refused permissions deny both again at their
        // start, which overrides this.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Each media source gets a default MediaInfo, so a ring sound can be prepared and started;
        // one test swaps in a longer one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Video.reset();
    }

    /** The other device joins the room its token names, with its camera on. */
    private Room otherDevice(String token) {
        // The local video track is created enabled, so the app sees a live remote camera. The
        // listener ignores every event; tests read the participants straight from the returned
        // Room.
        return Video.connect(app, new ConnectOptions.Builder(token)
                .videoTracks(Collections.singletonList(LocalVideoTrack.create(app, true, null))).build(), new Room.Listener() {});
    }

    /** The call screen the service opens for the next ring pushed to this user. */
    private ActivityController<VideoActivity> answerRing(int userId) {
        // Only the first push is delivered. peekNextStartedActivity leaves the intent in the queue
        // while polling, and getNextStartedActivity then takes it, so a later started() or peek
        // sees only what comes after.
        deliver(pushes(userId).get(0));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(VideoActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /**
     * Polls the server's recent-activity list with the user's token until an entry sent by otherId
     * appears, since the entry can come later than the screen closing. The loop keeps overwriting,
     * so with several such entries the last one in the list wins. A one-slot array carries the
     * result out of the lambda.
     */
    private static RecentActivities recentCall(StubServer.Account me, int otherId) {
        RecentActivities[] found = new RecentActivities[1];
        waitFor(() -> {
            try {
                for (RecentActivities a : AppController.getApiService().getRecentActivityResponse(me.accessToken).execute().body())
                    if (a.getSenderId() == otherId) found[0] = a;
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so a failed request ends the
                // test as an assertion error.
                throw new AssertionError(e);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean pushed(int userId, String type) {
        // A plain text search over the printed pushes: a push whose aps holds "type":"busy" makes
        // pushed(id, "busy") true.
        return pushes(userId).toString().contains("\"type\":\"" + type + "\"");
    }

    /** Each ambassador the server rang for this caller declines from their device (all existed before the caller). */
    private static void everyAmbassadorRungDeclines(int callerId) {
        // Scans every user id from 1 to callerId - 1, which, per the comment above, holds each
        // ambassador; the pushes taken are gone for later calls, so each ring is declined once.
        try {
            for (int id = 1; id < callerId; id++)
                for (Map<String, String> push : server.takePushes(id)) {
                    // A push without aps falls back to an empty object and so has no sender.
                    JSONObject aps = new JSONObject(push.getOrDefault("aps", "{}"));
                    JSONObject sender = aps.optJSONObject("senderDetail"); // a chat push carries it as text
                    if (sender != null && sender.getInt("id") == callerId) {
                        // The ambassador's access token comes from calling createUser again with
                        // that ambassador's email; cancelling with "busy" is that ambassador's
                        // decline.
                        String email = new JSONObject(server.userJson(id)).getString("email");
                        AppController.getApiService().cancelCall(server.createUser(email, null, null).accessToken, "busy").execute();
                    }
                }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void videoCallToAFavoriteRingsConnectsBothSidesAndHangsUp() throws Exception {
        // Available for video calls today across the whole day, 0 to 86400 seconds, so the callee
        // is callable whenever the test runs.
        StubServer.Account callee = server.createUser(uniqueEmail(), "Alex Doe", Map.of("is_available_videoCall", true,
                "days_available", Utilities.getCurrentDay(), "time_range_start", "0", "time_range_end", "86400"));
        StubServer.Account me = signIn();
        // As a favorite the callee gets a row in the Favorites tab, whose video icon starts the
        // call.
        AppController.getApiService().addFavoriteUser(me.accessToken, callee.id).execute();
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.tab_favorites).performClick();
        RecyclerView favorites = home.findViewById(R.id.rvFavorites);
        // The favorites list fills after the server answers, so the test waits for a first row.
        waitFor(() -> favorites.getChildCount() > 0);
        favorites.getChildAt(0).findViewById(R.id.ivVideoCall).performClick();
        VideoActivity call = Robolectric.buildActivity(VideoActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        View screen = call.getWindow().getDecorView();
        assertTrue(screenText(screen).contains("Alex Doe\nRinging…"));
        // The caller hears the outgoing ring, and it is playing while nobody has answered.
        assertEquals(R.raw.outgoing, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Joining with the receiver token from the callee's ring push plays the callee answering;
        // the caller's screen then switches to the talking state with the timer at 00:00.
        Room other = otherDevice(new JSONObject(pushes(callee.id).get(0).get("aps")).getString("twilio_receivertoken"));
        waitFor(() -> screenText(screen).contains("You are talking with\n00:00"));
        assertEquals(1, other.getRemoteParticipants().size());

        ImageView mute = call.findViewById(R.id.mute_action_fab), camera = call.findViewById(R.id.local_video_action_fab);
        // Mute first, then camera off; each button's icon changes, and the remote side sees the
        // caller's video track disabled.
        mute.performClick();
        camera.performClick();
        assertEquals(R.drawable.mute, shadowOf(mute.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.reject_video, shadowOf(camera.getDrawable()).getCreatedFromResId());
        assertFalse(other.getRemoteParticipants().get(0).getRemoteVideoTracks().get(0).getRemoteVideoTrack().isEnabled());

        // Hanging up finishes the screen, leaves the room so the other side has no participant
        // left, and sends the callee a cancel push.
        call.findViewById(R.id.local_video_disconnect).performClick();
        assertTrue(call.isFinishing());
        assertTrue(other.getRemoteParticipants().isEmpty());
        assertTrue(pushed(callee.id, "cancel"));
    }

    @Test
    public void incomingCallFromACadetAsksConsentConnectsAndEndsWhenTheCallerCancels() throws Exception {
        StubServer.Account me = signIn();
        StubServer.Account caller = server.createUser(uniqueEmail(), "Casey Doe", Map.of("member_type", "Cadet"));
        // The caller's reply carries the caller's own room token; joining with it plays the
        // calling device before the ring reaches this user.
        Room other = otherDevice(AppController.getApiService().callUser(caller.accessToken, me.id, "video").execute().body().getSenderAccessToken());
        ActivityController<VideoActivity> controller = answerRing(me.id);
        View screen = controller.get().getWindow().getDecorView();
        assertTrue(screenText(screen).contains("Casey Doe\nIncoming call…"));
        assertEquals(R.raw.incoming, players.get(0).getSourceResId());

        // Taken before the answer, so it is a lower bound for the call start time the server
        // records.
        long accepted = System.currentTimeMillis();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> screenText(screen).contains("You are talking with"));
        assertTrue(AppController.getApiService().fetchCadetConsent(me.accessToken, "" + caller.id).execute().body().getHasConsented());
        assertEquals(1, other.getRemoteParticipants().size());

        // The caller leaves the room and cancels; delivering the cancel push is what finishes this
        // screen.
        other.disconnect();
        AppController.getApiService().cancelCall(caller.accessToken, "cancel").execute();
        deliver(pushes(me.id).get(0));
        assertTrue(controller.get().isFinishing());
        // The screen is taken through destroy before the entry is looked up, and closed then
        // bounds the recorded end time from above.
        controller.pause().stop().destroy();
        long closed = System.currentTimeMillis();
        RecentActivities entry = recentCall(me, caller.id);
        assertEquals("video", entry.getType());
        // The stored call lies inside the time the test observed: accepted ≤ start ≤ end ≤ closed.
        assertTrue(accepted <= entry.getCallStartTime() && entry.getCallStartTime() <= entry.getCallEndTime() && entry.getCallEndTime() <= closed);
    }

    @Test
    public void rejectingAnIncomingCallAnswersBusyPostsAnUnconnectedCallAndFreesTheLine() throws Exception {
        StubServer.Account me = signIn();
        StubServer.Account caller = server.createUser(uniqueEmail(), "Robin Doe", null);
        AppController.getApiService().callUser(caller.accessToken, me.id, "voice").execute();
        ActivityController<VideoActivity> controller = answerRing(me.id);
        controller.get().findViewById(R.id.iv_call_reject).performClick();
        assertTrue(controller.get().isFinishing());
        // Rejecting answers the caller with a busy push.
        assertTrue(pushed(caller.id, "busy"));
        controller.pause().stop().destroy();
        RecentActivities entry = recentCall(me, caller.id);
        assertEquals("voice", entry.getType());
        // An unconnected call is recorded with equal start and end times.
        assertEquals(entry.getCallStartTime(), entry.getCallEndTime());

        // A second ring now opens a new call screen, so the rejected call no longer holds the
        // line.
        AppController.getApiService().callUser(caller.accessToken, me.id, "voice").execute();
        deliver(pushes(me.id).get(0));
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void callersScreenClosesWithAToastWhenTheCalleeIsBusy() throws Exception {
        StubServer.Account callee = server.createUser(uniqueEmail(), "Alex Doe", null);
        StubServer.Account me = signIn();
        User user = new Gson().fromJson(server.userJson(callee.id), User.class);
        // The caller's screen built directly, as a voice call to this user, without going through
        // the home screen.
        Intent intent = new Intent(app, VideoActivity.class).putExtra("is_video_call", false).putExtra("participantUser", user);
        VideoActivity call = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        pushes(callee.id);
        // The callee declining as busy sends this user a busy push; delivering it shows the toast
        // and closes the screen.
        AppController.getApiService().cancelCall(callee.accessToken, "busy").execute();
        deliver(pushes(me.id).get(0));
        assertEquals("Ambassador is busy at the moment", ShadowToast.getTextOfLatestToast());
        assertTrue(call.isFinishing());
    }

    @Test
    public void answerThatCannotJoinTheRoomEndsTheCallAsBusy() throws Exception {
        StubServer.Account me = signIn();
        StubServer.Account caller = server.createUser(uniqueEmail(), "Robin Doe", null);
        AppController.getApiService().callUser(caller.accessToken, me.id, "video").execute();
        Map<String, String> ring = pushes(me.id).get(0);
        // The room no longer accepts the token by the time the call is answered.
        ring.put("aps", new JSONObject(ring.get("aps")).put("twilio_receivertoken", "expired").toString());
        deliver(ring);
        VideoActivity call = Robolectric.buildActivity(VideoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        call.findViewById(R.id.iv_call_accept).performClick();
        // Joining fails asynchronously, so the test waits for the screen to finish, then checks
        // the toast and the busy push to the caller.
        waitFor(call::isFinishing);
        assertEquals("Failed to connect", ShadowToast.getTextOfLatestToast());
        assertTrue(pushed(caller.id, "busy"));
    }

    @Test
    public void firstAvailableVoiceCallTurnsToTheVeteransHotlineWhenEveryAmbassadorDeclines() throws Exception {
        StubServer.Account me = signIn();
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // The call button searches for any free ambassador instead of ringing one person.
        home.findViewById(R.id.btnCall).performClick();
        VideoActivity call = Robolectric.buildActivity(VideoActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        View screen = call.getWindow().getDecorView();
        assertTrue(screenText(screen).contains("Searching for an available ambassador…"));

        // takePushes hands out each push once, so every push taken for the caller across the polls
        // is kept here for delivering later.
        List<Map<String, String>> mine = new ArrayList<>();
        // Each round declines the new rings sent to ambassadors and collects the caller's pushes,
        // until one of them tells the app to call the hotline.
        waitFor(() -> {
            everyAmbassadorRungDeclines(me.id);
            mine.addAll(server.takePushes(me.id));
            return mine.toString().contains("callVeteransHotline");
        });
        // Listening starts before the pushes are delivered, so the broadcast they cause is
        // recorded.
        List<String> heard = PushTest.localBroadcasts(app, VideoActivity.CALLING_AMBASSADORS_BROADCAST);
        // Delivered in the order they were taken.
        for (Map<String, String> push : mine) deliver(push);
        waitFor(() -> screenText(screen).contains("You are talking with\nVeterans Hotline"));
        assertTrue(heard.contains(VideoActivity.CALLING_AMBASSADORS_BROADCAST));
        // Idling 121 seconds passes the two-minute close that an unanswered screen gets in another
        // test; the connected hotline call stays open.
        idle(121);
        assertFalse(call.isFinishing());
    }

    @Test
    public void hotlineBroadcastBeforeTheCallersTokenIsIgnoredAndClosingWhileTheHotlineRingsHangsItUp() throws Exception {
        signIn();
        Intent intent = new Intent(app, VideoActivity.class).putExtra("is_video_call", false);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        Intent hotline = new Intent(VideoActivity.CALL_VETERANS_HOTLINE_BROADCAST);
        ActivityController<VideoActivity> controller;
        // With no ambassador free, the server's hotline push can come before its answer with the caller's token.
        synchronized (server) {
            // sendBroadcastSync runs the receivers at once on this thread, so the screen has
            // handled the hotline broadcast before the block gives up the server's lock.
            controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
            broadcasts.sendBroadcastSync(hotline);
        }
        View screen = controller.get().getWindow().getDecorView();
        // The early broadcast changed nothing: the screen is still searching.
        assertTrue(screenText(screen).contains("Searching for an available ambassador…"));

        // Once the server has answered with the caller's token, the hotline rings; the caller closes before it connects.
        waitFor(() -> {
            // Sent again on every poll until the screen, now holding the caller's token, rings the
            // hotline.
            broadcasts.sendBroadcastSync(hotline);
            return screenText(screen).contains("Veterans Hotline");
        });
        controller.get().findViewById(R.id.iv_call_reject).performClick();
        controller.pause().stop().destroy();
        // Runs the tasks due within a second after the destroy; none of them must bring the screen
        // to the talking state.
        idle(1);
        assertFalse(screenText(screen).contains("You are talking with"));
    }

    @Test
    public void incomingCallWithCameraAndMicrophoneRefusedClosesOnCancelAndFreesTheLine() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        StubServer.Account me = signIn();
        StubServer.Account caller = server.createUser(uniqueEmail(), "Robin Doe", null);
        AppController.getApiService().callUser(caller.accessToken, me.id, "voice").execute();
        ActivityController<VideoActivity> controller = answerRing(me.id);
        // With both permissions refused, the cancel push still closes the ringing screen, and a
        // second ring opens a new one.
        AppController.getApiService().cancelCall(caller.accessToken, "cancel").execute();
        deliver(pushes(me.id).get(0));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();

        AppController.getApiService().callUser(caller.accessToken, me.id, "voice").execute();
        deliver(pushes(me.id).get(0));
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cameraAndMicrophoneGrantedAtTheRingAskCadetConsentAndTheUnansweredScreenClosesAfterTwoMinutes() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // A ring longer than the wait: the shadow player never stops looping once the clock jumps past its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300000, 0));
        StubServer.Account me = signIn();
        StubServer.Account caller = server.createUser(uniqueEmail(), "Casey Doe", Map.of("member_type", "Cadet"));
        AppController.getApiService().callUser(caller.accessToken, me.id, "video").execute();
        VideoActivity call = answerRing(me.id).get();
        // The screen asked for both permissions at the ring; the test grants them and reports two
        // grants, one for each permission in the request.
        ShadowActivity.PermissionsRequest asked = shadowOf(call).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        call.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The caller is a cadet, so once the permissions are granted the consent dialog opens.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Nobody answers: after 121 seconds, past two minutes, the screen has closed.
        idle(121);
        assertTrue(call.isFinishing());
    }

    @Test
    public void answeredVideoCallShowsTheCallersVideoAndKeepsTheCameraOffAcrossPauseAndResume() throws Exception {
        StubServer.Account me = signIn();
        StubServer.Account caller = server.createUser(uniqueEmail(), "Robin Doe", null);
        Room other = otherDevice(AppController.getApiService().callUser(caller.accessToken, me.id, "video").execute().body().getSenderAccessToken());
        ActivityController<VideoActivity> controller = answerRing(me.id);
        VideoActivity call = controller.get();
        call.findViewById(R.id.iv_call_accept).performClick();
        // The caller's video fills the screen and the own preview moves to the thumbnail.
        waitFor(() -> call.findViewById(R.id.thumbnail_video_view).getVisibility() == View.VISIBLE);

        // Camera off, then a pause and resume; after a second of idling the caller still sees the
        // track disabled, so resuming does not turn the camera back on.
        call.findViewById(R.id.local_video_action_fab).performClick();
        controller.pause().resume();
        idle(1);
        assertFalse(other.getRemoteParticipants().get(0).getRemoteVideoTracks().get(0).getRemoteVideoTrack().isEnabled());
    }
}
