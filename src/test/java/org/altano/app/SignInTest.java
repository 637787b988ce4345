/*
 * Robolectric tests that drive the sign-in screen and the screens it opens, against the shared
 * test server from AppTest, checking the stored preferences, the server's records and the next
 * started activity. The email test requests a link, reads it from the server's mail outbox and
 * feeds it back as a VIEW intent; the Google and Facebook tests answer the login requests with
 * result intents. Later tests start already signed in and walk the handle, location and privacy
 * prompts in order, then check how often those prompts repeat. Preferences and the chat client on
 * AppController are shared across screens, so some tests reset them between steps.
 */
package org.altano.app;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.foursquare.pilgrim.PilgrimSdk;
import com.foursquare.pilgrim.PilgrimUserInfo;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.sun.net.httpserver.HttpServer;
import com.twilio.chat.ChatClient;

import org.altano.app.activities.CreateHandleActivity;
import org.altano.app.activities.HomeScreen;
import org.altano.app.activities.LocationPermissionActivity;
import org.altano.app.activities.ProfileActivity;
import org.altano.app.activities.ProfilePrivacyActivity;
import org.altano.app.activities.SignInActivity;
import org.altano.app.activities.TermsAndConditionsActivity;
import org.altano.app.fcm.MyFirebaseMessagingService;
import org.altano.app.models.User;
import org.altano.app.utils.LocationManager;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;
import org.altano.stubserver.StubServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in by email link, Google and Facebook, the signed-in start, the prompts after it, the terms page. */
public class SignInTest extends AppTest {

    private static Utilities prefs() {
        // Every preference read and write in these tests goes through this one Utilities instance,
        // bound to the application context.
        return Utilities.getInstance(AppController.getInstance());
    }

    /** A tap; ButterKnife takes the next tap only after the main looper ran. */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent link(String url) {
        // Wraps a URL the way a tapped link arrives: an ACTION_VIEW intent whose data is the URL.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** Waits for the login to finish and checks the signed-in state, the stored user, the chat client and the next prompt. */
    private static void assertSignedIn(Activity activity, String email, String method, boolean newAccount) {
        // Both conditions are needed: the screen can finish before the chat client is set, and the
        // checks below read that client.
        waitFor(() -> activity.isFinishing() && AppController.getInstance().getChatClient() != null);
        Utilities prefs = prefs();
        User stored = Util.getUserData();
        assertTrue(prefs.getBooleanPreferences("isUserLogedIn"));
        assertEquals(email, prefs.getStringPreferences("userEmail"));
        assertEquals(server.userIdByEmail(email).intValue(), stored.getId());
        assertEquals(stored.getAccessToken(), prefs.getStringPreferences("userAccessToken"));
        // The chat identity is derived from the stored id, e.g. a user with id 42 gets "user42",
        // and the live chat client must report the same identity.
        assertEquals("user" + stored.getId(), prefs.getStringPreferences("twilioIdentity"));
        ChatClient chat = AppController.getInstance().getChatClient();
        assertEquals(prefs.getStringPreferences("twilioIdentity"), chat.getMyIdentity());
        // The analytics log line is only looked for, not counted; for method "EMAIL" the expected
        // line is "new_account_created [EMAIL]", and a returning account must produce none.
        assertEquals(newAccount, ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(log -> log.msg.equals("new_account_created [" + method + "]")));
        // Every successful login in these tests goes on to the handle prompt, since none of these
        // fresh accounts has a username yet.
        assertStarts(CreateHandleActivity.class, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emailLinkSignsIn() {
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class).setup();
        SignInActivity activity = controller.get();
        EditText email = activity.findViewById(R.id.email);
        email.setText("not-an-email");
        click(activity, R.id.btnSignin);
        // A malformed address is rejected before any request, with the toast as the only visible
        // result.
        assertEquals(activity.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());

        String address = uniqueEmail();
        email.setText(address);
        click(activity, R.id.btnSignin);
        // The dialog is built after the server answers, so the test waits for a dialog that
        // already holds the message view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.emailDialogMessageTV) != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.emailDialogMessageTV);
        assertEquals(activity.getString(R.string.email_dialog_message, address), message.getText().toString());
        String mailed = server.mailOutbox(address);
        // Resolving the mailed link checks that the manifest routes it back to the sign-in screen
        // rather than to a browser.
        assertEquals(SignInActivity.class.getName(),
                activity.getPackageManager().resolveActivity(link(mailed), 0).activityInfo.name);

        // The link reaches the running screen: a wrong code shows the server's message, the mailed one signs in.
        controller.newIntent(link(mailed.replace("code=", "code=9")));
        waitFor(() -> "This sign-in code is invalid or has expired".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        controller.newIntent(link(mailed));
        // newIntent delivers the link to the already running screen, the path taken when the app
        // is open.
        assertSignedIn(activity, address, "EMAIL", true);

        // Signed out, a new mailed link opens the app to the same account (HTTP 200).
        prefs().clearAllSharedPreferences();
        AppController.getInstance().setChatClient(null);
        ShadowLog.clear();
        SignInActivity again = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.email)).setText(address);
        click(again, R.id.btnSignin);
        // The stored email shows the second link request has gone through and the new mail is in
        // the outbox before it is read.
        waitFor(() -> address.equals(prefs().getStringPreferences("userEmail")));
        // This time the link starts a fresh screen as its launch intent, and the account already
        // exists, so newAccount is false.
        Activity opened = Robolectric.buildActivity(SignInActivity.class, link(server.mailOutbox(address))).setup().get();
        assertSignedIn(opened, address, "EMAIL", false);
    }

    @Test
    public void googleSignsIn() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ShadowActivity screen = shadowOf(activity);
        click(activity, R.id.btnGoogle);
        // peek only reads the pending request, so the cancel below answers it without consuming it
        // from the queue.
        Intent request = screen.peekNextStartedActivityForResult().intent;
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, request.getAction());
        screen.receiveResult(request, Activity.RESULT_CANCELED, null);
        // A cancelled Google result leaves the screen open for another try.
        assertFalse(activity.isFinishing());

        click(activity, R.id.btnGoogle);
        String email = uniqueEmail();
        // The result carries an id, an ID token, a display name and the email; the email is the
        // one the server must end up storing.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                GoogleSignIn.resultIntent("g-" + email, "google-id-token", "Pat Doe", email));
        assertSignedIn(activity, email, "GOOGLE", true);
    }

    @Test
    public void facebookSignsInAfterOneRetry() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ShadowActivity screen = shadowOf(activity);
        click(activity, R.id.btnFB);
        Intent login = screen.getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.ACTION_LOGIN, login.getAction());
        // Unlike the Google case, this request is consumed before the cancel, so the next started
        // request read below is the one the cancel opened.
        screen.receiveResult(login, Activity.RESULT_CANCELED, LoginManager.cancelIntent());

        // The cancel reopened the login once.
        String email = uniqueEmail();
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                LoginManager.resultIntent("fb-token", "fb-" + email, "Pat Doe", email));
        assertSignedIn(activity, email, "FACEBOOK", true);
    }

    @Test
    public void signedInStartForwardsTheWaitingRoomAction() {
        // The account is given a handle and the other profile fields, and location is granted
        // below, so the test expects no prompt to come before the home screen.
        signIn(Map.of("username", "pat" + System.nanoTime(), "date_of_birth", "1/2/1990", "gender", "Female",
                "zip_code", "22201", "member_type", "Veteran"));
        shadowOf(AppController.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The "action" extra stands for a notification tap; the sign-in screen must pass it on as
        // the waiting-room flag.
        Activity activity = Robolectric.buildActivity(SignInActivity.class,
                new Intent().putExtra("action", "openChatWaitingRoom")).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertStarts(HomeScreen.class, next);
        assertTrue(next.getBooleanExtra(MyFirebaseMessagingService.ACTION_SHOW_CHAT_WAITING_ROOM, false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void promptsFollowInOrder() throws Exception {
        StubServer.Account account = signIn();
        Activity signInScreen = Robolectric.buildActivity(SignInActivity.class).setup().get();
        Intent next = shadowOf(signInScreen).getNextStartedActivity();
        // A fresh account without a handle is sent straight to the handle prompt on launch.
        assertStarts(CreateHandleActivity.class, next);

        Activity handle = Robolectric.buildActivity(CreateHandleActivity.class, next).setup().get();
        handle.getWindow().getDecorView().clearFocus();
        click(handle, R.id.createHandleActivity); // a background tap with no view focused
        click(handle, R.id.nextButton);
        // Tapping next with an empty field shows a toast and leaves the screen open.
        assertEquals(handle.getString(R.string.no_handle), ShadowToast.getTextOfLatestToast());
        String name = "pat" + System.nanoTime();
        ((EditText) handle.findViewById(R.id.handleEditText)).setText(name);
        click(handle, R.id.nextButton);
        waitFor(handle::isFinishing);
        // The handle is checked on the server's copy of the user, not just locally.
        assertEquals(name, serverUser(account.id).get("username").getAsString());
        next = shadowOf(handle).getNextStartedActivity();
        assertStarts(LocationPermissionActivity.class, next);

        Activity location = Robolectric.buildActivity(LocationPermissionActivity.class, next).setup().get();
        click(location, R.id.allow_location_button);
        ShadowActivity.PermissionsRequest asked = shadowOf(location).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The user allows it; the device knows where it is.
        Context app = AppController.getInstance();
        shadowOf(AppController.getInstance()).grantPermissions(asked.requestedPermissions);
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.88);
        fix.setLongitude(-77.1);
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
        List<Location> broadcast = new ArrayList<>();
        // A local broadcast receiver collects each location the app announces, so the test can
        // count them.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getParcelableExtra(LocationManager.LOCATION_UPDATED_LOCATION_EXTRA));
            }
        }, new IntentFilter(LocationManager.LOCATION_UPDATED_INTENT_ACTION));
        // The user info object is captured before the grant; the wait below compares references,
        // so it ends only once a new object has replaced it.
        PilgrimUserInfo before = PilgrimSdk.get() == null ? null : PilgrimSdk.get().getUserInfo();
        location.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Waits for exactly one location broadcast and for the location SDK's user info to change.
        waitFor(() -> broadcast.size() == 1 && PilgrimSdk.get().getUserInfo() != before);
        // The fix reaches the server as lat 38.88 and lng -77.1, compared within 1e-9.
        assertEquals(38.88, serverUser(account.id).get("lat").getAsDouble(), 1e-9);
        assertEquals(-77.1, serverUser(account.id).get("lng").getAsDouble(), 1e-9);
        assertEquals(38.88, broadcast.get(0).getLatitude(), 1e-9);
        assertTrue(PilgrimSdk.get().getUserInfo().get("pilgrimUserId").startsWith("pilgrim-"));
        next = shadowOf(location).getNextStartedActivity();
        assertStarts(ProfilePrivacyActivity.class, next);

        Activity privacy = Robolectric.buildActivity(ProfilePrivacyActivity.class, next).setup().get();
        click(privacy, R.id.addProfileButton);
        next = shadowOf(privacy).getNextStartedActivity();
        assertStarts(ProfileActivity.class, next);
        // Adding a profile from the privacy prompt opens the profile screen aimed at its map
        // destination.
        assertEquals(ProfileActivity.DESTINATION_MAP, next.getIntExtra(ProfileActivity.DESTINATION_EXTRA, -1));
        // The same privacy screen is reused: "no thanks" starts the home screen and finishes the
        // prompt.
        click(privacy, R.id.noThanksButton);
        assertStarts(HomeScreen.class, shadowOf(privacy).getNextStartedActivity());
        assertTrue(privacy.isFinishing());
    }

    /** Each optional prompt shows at most three times, a week apart, location before privacy. */
    @Test
    public void promptsRepeatWeeklyThreeTimes() {
        signIn(Map.of("username", "pat" + System.nanoTime()));
        // One week in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000.
        long week = 7L * 24 * 60 * 60 * 1000;
        for (int w = 0; w < 4; w++) {
            long now = System.currentTimeMillis();
            List<String> shown = new ArrayList<>();
            // Three launches per round: a shown prompt pushes its own due time a week on, so the
            // next launch moves to the next prompt and the third reaches the home screen.
            for (int launch = 0; launch < 3; launch++) {
                Activity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
                shown.add(shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
            }
            // Rounds 0 to 2 show both prompts, and round 3 shows none, which caps each prompt at
            // three showings.
            assertEquals(w < 3
                    ? List.of(".activities.LocationPermissionActivity", ".activities.ProfilePrivacyActivity", ".activities.HomeScreen")
                    : List.of(".activities.HomeScreen", ".activities.HomeScreen", ".activities.HomeScreen"), shown);
            // A week passes.
            for (String key : List.of("nextTimeToShowLocationPermissionPrompt", "nextTimeToShowUpdateProfileDialog")) {
                // Each shown prompt must have set its due time at least a week after this round's
                // start; on the fourth round nothing was shown, so the check is skipped.
                long next = prefs().getLongPreference(key);
                assertTrue(w == 3 || next >= now + week);
                // Shifting back a week plus 1 ms makes a time set exactly a week after `now` land
                // at `now - 1`, already past when the next round reads the clock.
                prefs().setLongPreference(key, next - week - 1);
            }
        }
    }

    /** 5xx and an unreadable error body from the login answer show their toasts and leave the user signed out. */
    @Test
    public void loginErrorsShowToasts() throws Exception {
        // A one-element array lets the handler lambda read a status the test changes between the
        // two requests.
        int[] status = {503};
        // Port 0 lets the system pick a free loopback port; the handler answers every path with
        // the chosen status and an HTML body.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            byte[] body = "<html>oops</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        try {
            // The test relies on the screens built after this property is set sending their login
            // requests to this server.
            System.setProperty("altano.baseUrl", "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
            Activity first = Robolectric.buildActivity(SignInActivity.class, link("https://portal.example/signin?code=1")).setup().get();
            // A 503 answer gives the server-not-responding toast.
            waitFor(() -> "Something went wrong, server not responding".equals(ShadowToast.getTextOfLatestToast()));
            status[0] = 400;
            Activity second = Robolectric.buildActivity(SignInActivity.class, link("https://portal.example/signin?code=2")).setup().get();
            // A 400 with an HTML body gives only the generic toast.
            waitFor(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(first.isFinishing() || second.isFinishing());
            // After both failures no login state or user data may have been stored.
            assertFalse(prefs().getBooleanPreferences("isUserLogedIn"));
            assertNull(Util.getUserData());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void termsPageCarriesTheToken() {
        String token = "token-" + System.nanoTime();
        // The token is saved before the screen opens; the terms link must carry it.
        prefs().saveStringPreferences("userAccessToken", token);
        Activity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        click(activity, R.id.termsAndConditionsTextView);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertStarts(TermsAndConditionsActivity.class, next);
        Activity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class, next).setup().get();
        // The terms page loads the portal URL with the saved token as its query parameter.
        assertEquals("https://portal.example/mobile/terms_condition_page?token=" + token,
                shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
