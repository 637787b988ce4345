/*
 * Exercises the settings, profile editor, availability, tour, web page, ambassador program and
 * emergency screens against StubServer. Screens are built with open, and profile list rows are
 * made real with row and tapRow. Results from picker screens are fed back with receiveResult,
 * since Robolectric records starts for result without running them. What the app saved is checked
 * on the server's copy of the user through assertSaved, and navigation through the recorded next
 * started activities. Server replies arrive off the main thread, so tests poll with waitFor.
 */
package org.altano.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.google.gson.JsonObject;

import org.altano.app.activities.AboutActivity;
import org.altano.app.activities.AmbassadorAvailabilityActivity;
import org.altano.app.activities.AmbassadorDescriptionActivity;
import org.altano.app.activities.AmbassadorVerificationActivity;
import org.altano.app.activities.EmergencyActivity;
import org.altano.app.activities.HomeScreen;
import org.altano.app.activities.ProfileActivity;
import org.altano.app.activities.RecentActivity;
import org.altano.app.activities.SettingsActivity;
import org.altano.app.activities.SignInActivity;
import org.altano.app.activities.StripeAmountActivity;
import org.altano.app.activities.TourActivity;
import org.altano.app.activities.UpdateProfileFilters;
import org.altano.app.fragments.AppSettingsDialogFragment;
import org.altano.app.models.User;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;
import org.altano.stubserver.StubServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, profile, availability, log out, tour, web pages, ambassador program, emergency. */
public class SettingsProfileTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Asserts the server's copy of the user holds these key/value pairs. */
    private static void assertSaved(int id, String... pairs) {
        JsonObject user = serverUser(id);
        // Pairs run key, value, key, value, and the key doubles as the failure message. Each
        // stored field is read with getAsString, so booleans and numbers are compared as strings
        // such as false or 35.08. A key the server lacks makes get return null and the call fail.
        for (int i = 0; i < pairs.length; i += 2) assertEquals(pairs[i], pairs[i + 1], user.get(pairs[i]).getAsString());
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // A null intent means a plain explicit intent for the class. setup drives the activity
        // through create, start and resume, so its views exist when this returns.
        return Robolectric.buildActivity(cls, intent == null ? new Intent(app, cls) : intent).setup().get();
    }

    /** The row of the profile list at this position, laid out fresh. */
    private static View row(ListView list, int position) {
        // populateItems makes the ListView build its child views from the adapter. Children are
        // indexed from the first visible row, so with nothing scrolled, position 4 is child 4.
        shadowOf(list).populateItems();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tapRow(ListView list, int position) {
        // Passes the position as the row id as well, reaching the list's item click listener the
        // way a tap would.
        list.performItemClick(row(list, position), position, position);
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a gesture and no headers, so shouldOverrideUrlLoading decides by
        // the URL alone.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The selected days and channels of the availability screen, and its hours. */
    private static String shown(Activity screen) {
        StringBuilder out = new StringBuilder();
        // Reads the seven day views, then voice, video and chat, appending each selected one's
        // text and a comma, then the hours. Monday and Friday with voice give Monday,Friday,Voice
        // calls, followed by 9:00 AM-5:00 PM.
        for (int id : new int[]{R.id.tv_sunday, R.id.tv_monday, R.id.tv_tuesday, R.id.tv_wednesday, R.id.tv_thursday,
                R.id.tv_friday, R.id.tv_saturday, R.id.tv_available_voice, R.id.tv_available_video, R.id.tv_available_chat}) {
            if (screen.findViewById(id).isSelected()) out.append(text(screen.findViewById(id))).append(',');
        }
        return out + text(screen.findViewById(R.id.tv_start_time)) + "-" + text(screen.findViewById(R.id.tv_end_time));
    }

    @Test
    public void settingsOpensItsEntriesAndStoresTheNotificationsSwitch() {
        signInAmbassador(Collections.emptyMap(), true);
        SettingsActivity settings = open(SettingsActivity.class, null);
        settings.findViewById(R.id.settings_edit_profile).performClick();
        // The edit-profile entry passes DESTINATION_SETTINGS, which the edit test below shows
        // sends a save back to settings with CLEAR_TOP.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertStarts(ProfileActivity.class, next);
        assertEquals(ProfileActivity.DESTINATION_SETTINGS, next.getIntExtra(ProfileActivity.DESTINATION_EXTRA, -1));
        int[] ids = {R.id.settings_availability, R.id.settings_recent_activity, R.id.settings_tour, R.id.settings_about};
        Class<?>[] screens = {AmbassadorAvailabilityActivity.class, RecentActivity.class, TourActivity.class, AboutActivity.class};
        // next ends up holding the last start, the About screen, whose title and relative page
        // name are checked after the loop.
        for (int i = 0; i < ids.length; i++) {
            settings.findViewById(ids[i]).performClick();
            assertStarts(screens[i], next = shadowOf(settings).getNextStartedActivity());
        }
        assertEquals("About", next.getStringExtra(AboutActivity.EXTRA_TITLE));
        assertEquals("about", next.getStringExtra(AboutActivity.EXTRA_URL));
        Switch notifications = settings.findViewById(R.id.settings_notifications_switch);
        assertTrue(notifications.isChecked());
        // The switch starts checked, and turning it off stores notifactionSetting as true, which
        // PushTest shows blocks incoming calls.
        notifications.performClick();
        assertTrue(Utilities.getInstance(app).getBooleanPreferences("notifactionSetting"));

        signIn();
        SettingsActivity userSettings = open(SettingsActivity.class, null);
        // For a user who is not an ambassador, the availability entry is hidden and the switch
        // shows unchecked.
        assertEquals(View.GONE, userSettings.findViewById(R.id.settings_availability).getVisibility());
        assertFalse(((Switch) userSettings.findViewById(R.id.settings_notifications_switch)).isChecked());
    }

    @Test
    public void editProfileSavesEveryKindOfRowAndReturnsToSettings() throws IOException {
        // nanoTime keeps the handle unique among the accounts on the shared server.
        String handle = "pat" + System.nanoTime();
        StubServer.Account account = signIn(Map.of("username", handle));
        User stale = Util.getUserData();
        // The locally cached user gets a stale username, so the last assertion proves that saving
        // refreshes the cache.
        stale.setUserName("old");
        Util.setUserData(stale);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, READ_EXTERNAL_STORAGE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.08);
        fix.setLongitude(-106.65);
        // With location permission granted, this last known fix is what the save sends as lat
        // 35.08 and lng -106.65.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        ProfileActivity profile = open(ProfileActivity.class, new Intent(app, ProfileActivity.class)
                .putExtra(ProfileActivity.DESTINATION_EXTRA, ProfileActivity.DESTINATION_SETTINGS));
        ListView list = profile.findViewById(R.id.profileListView);
        // Waits until the user loaded from the server has filled the first row.
        waitFor(() -> text(row(list, 0).findViewById(R.id.handleEditText)).equals(handle));
        ((EditText) row(list, 0).findViewById(R.id.nameEditText)).setText("Pat Quinn");
        ((EditText) row(list, 0).findViewById(R.id.handleEditText)).setText(handle + "q");
        ((EditText) row(list, 4).findViewById(R.id.personalInfoEditText)).setText("87101");
        tapRow(list, 3);
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 4 is May and the saved date is 5/17/1990.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();

        tapRow(list, 2);
        // The gender row starts the picker for a result. The test opens it with the recorded
        // intent and later hands its result back to the profile by hand.
        Intent forGender = shadowOf(profile).getNextStartedActivityForResult().intent;
        UpdateProfileFilters values = open(UpdateProfileFilters.class, forGender);
        RecyclerView rows = values.findViewById(R.id.rvServices);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        // Measuring and laying out makes the RecyclerView create its rows; the second row is the
        // option saved as Female.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        rows.getChildAt(1).performClick();
        values.findViewById(R.id.tvToolbarRightText).performClick();
        shadowOf(profile).receiveResult(forGender, shadowOf(values).getResultCode(), shadowOf(values).getResultIntent());

        row(list, 0).findViewById(R.id.profileImageButton).performClick();
        Intent forPhoto = shadowOf(profile).getNextStartedActivityForResult().intent;
        File png = new File(app.getCacheDir(), "face.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // Returns an 8 by 8 PNG from the cache directory as the picked photo. After saving, the
        // server's picture address sits under uploads with the user id and a dash as prefix.
        shadowOf(profile).receiveResult(forPhoto, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        profile.findViewById(R.id.tvToolbarSave).performClick();
        waitFor(profile::isFinishing);
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertStarts(SettingsActivity.class, next);
        // The flags are compared exactly, so CLEAR_TOP must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        assertSaved(account.id, "name", "Pat Quinn", "username", handle + "q", "zip_code", "87101", "date_of_birth", "5/17/1990",
                "gender", "Female", "lat", "35.08", "lng", "-106.65");
        assertTrue(serverUser(account.id).get("profile_pic").getAsString().startsWith(server.baseUrl() + "uploads/" + account.id + "-"));
        assertEquals(handle + "q", Util.getUserData().getUserName());

        // the picker also lists the cached filters when the server refuses
        Utilities.getInstance(app).saveStringPreferences("userAccessToken", "expired");
        UpdateProfileFilters cached = open(UpdateProfileFilters.class, forGender);
        waitFor(() -> app.getString(R.string.error_unauthorized).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, ((RecyclerView) cached.findViewById(R.id.rvServices)).getAdapter().getItemCount());
    }

    /** Opens the profile and waits for its getUser answer (the loading dialog closes). */
    private ProfileActivity openProfile(Intent start) {
        ProfileActivity profile = open(ProfileActivity.class, start);
        // Relies on a loading dialog being shown on open; if no dialog was ever shown,
        // getLatestDialog returns null and this fails.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return profile;
    }

    /** Saves the profile from a ProfileActivity started with this intent and returns what it started. */
    private Intent saveAndLeave(Intent start) {
        ProfileActivity profile = openProfile(start);
        profile.findViewById(R.id.tvToolbarSave).performClick();
        waitFor(profile::isFinishing);
        // Null when the save only finishes and starts nothing, as with DESTINATION_POP_STACK.
        return shadowOf(profile).getNextStartedActivity();
    }

    @Test
    public void profileResultsSetTheValueOfTheirPosition() {
        StubServer.Account account = signIn(Map.of("username", "dee" + System.nanoTime()));
        ProfileActivity profile = openProfile(null);
        ListView list = profile.findViewById(R.id.profileListView);
        // Each row starts the picker with its own selected_position, and the reply echoes that
        // position with the value v plus it. The saved fields therefore read v1 to v11 in position
        // order; for example, row 2 carries position 1 and becomes gender v1.
        for (int row : new int[]{2, 6, 8, 10, 11, 12, 13, 7, 14, 15, 16}) {
            tapRow(list, row);
            Intent started = shadowOf(profile).getNextStartedActivityForResult().intent;
            assertStarts(UpdateProfileFilters.class, started);
            int position = started.getIntExtra("selected_position", -1);
            shadowOf(profile).receiveResult(started, Activity.RESULT_OK,
                    new Intent().putExtra("value", "v" + position).putExtra("position", position));
        }
        tapRow(list, 2);
        // A cancelled pick with no data leaves gender at v1.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        profile.findViewById(R.id.tvToolbarSave).performClick();
        waitFor(profile::isFinishing);
        assertSaved(account.id, "gender", "v1", "member_type", "v2", "service_member", "v3", "service", "v4", "mos", "v5",
                "veteran", "v6", "component", "v7", "specialties", "v8", "military_academy", "v9", "military_academy_year", "v10",
                "rotc_program", "v11");
    }

    @Test
    public void profileSaveLeavesByDestinationAndNeedsAUsername() {
        signIn(Map.of("username", "lee" + System.nanoTime()));
        Intent home = saveAndLeave(null);
        assertStarts(HomeScreen.class, home);
        // With no destination extra, a save goes home and clears the task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        // The same intent is reused, and each putExtra replaces the previous destination.
        Intent start = new Intent(app, ProfileActivity.class);
        assertStarts(AmbassadorAvailabilityActivity.class,
                saveAndLeave(start.putExtra(ProfileActivity.DESTINATION_EXTRA, ProfileActivity.DESTINATION_AVAILABILITY)));
        assertNull(saveAndLeave(start.putExtra(ProfileActivity.DESTINATION_EXTRA, ProfileActivity.DESTINATION_POP_STACK)));

        // A fresh account has no username, so save is refused with a toast and the screen stays
        // open until one is typed.
        StubServer.Account account = signIn();
        ProfileActivity profile = openProfile(null);
        ListView list = profile.findViewById(R.id.profileListView);
        profile.findViewById(R.id.tvToolbarSave).performClick();
        assertEquals("Please enter a valid username.", ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());
        ((EditText) row(list, 0).findViewById(R.id.handleEditText)).setText("sam" + account.id);
        profile.findViewById(R.id.tvToolbarSave).performClick();
        waitFor(profile::isFinishing);
        assertSaved(account.id, "username", "sam" + account.id);
    }

    /** Offline, the profile save, recent activity and tour stop with a toast and leave their screens usable. */
    @Test
    public void offlineProfileRecentActivityAndTourStayUsable() {
        signIn(Map.of("username", "kim" + System.nanoTime()));
        ProfileActivity profile = openProfile(null);
        // While offline, the save is refused at once with a toast instead of a request.
        online(false);
        profile.findViewById(R.id.tvToolbarSave).performClick();
        assertEquals("Please make sure your device is connected with internet.", ShadowToast.getTextOfLatestToast());
        for (Class<? extends Activity> screen : List.of(RecentActivity.class, TourActivity.class)) {
            open(screen, null);
            // The class name is the failure message; neither screen may leave its loading dialog
            // showing while offline.
            assertFalse(screen.getSimpleName(), ShadowDialog.getLatestDialog().isShowing());
        }
        // Back online, the same profile screen can still save and finish.
        online(true);
        profile.findViewById(R.id.tvToolbarSave).performClick();
        waitFor(profile::isFinishing);
    }

    @Test
    public void profilePickersIgnoreTapsWhileSavingAndBeforeTheListIsLaidOutAgain() {
        signIn(Map.of("username", "kai" + System.nanoTime()));
        ProfileActivity profile = openProfile(null);
        profile.findViewById(R.id.tvToolbarSave).performClick();
        tapRow(profile.findViewById(R.id.profileListView), 2);
        // A tap on a picker row while the save is in progress starts nothing.
        assertNull(shadowOf(profile).getNextStartedActivityForResult());
        waitFor(profile::isFinishing);

        // Opened directly with List set to Gender, the picker loads the two gender options.
        UpdateProfileFilters values = open(UpdateProfileFilters.class, new Intent(app, UpdateProfileFilters.class).putExtra("List", "Gender"));
        RecyclerView rows = values.findViewById(R.id.rvServices);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        View male = rows.getChildAt(0);
        male.performClick();
        // Tapping the same option twice keeps it chosen rather than clearing it.
        male.performClick();
        values.findViewById(R.id.tvToolbarRightText).performClick();
        assertEquals("Male", shadowOf(values).getResultIntent().getStringExtra("value"));
    }

    @Test
    public void availabilitySavesDaysHoursAndChannelsAndShowsThemAgain() {
        // Times are seconds from midnight: 32400 is 9 hours and 61200 is 17 hours, shown as 9:00
        // AM and 5:00 PM.
        StubServer.Account account = signInAmbassador(Map.of("days_available", "Monday,Friday,", "time_range_start", "32400",
                "time_range_end", "61200", "is_available_voiceCall", true), true);
        AmbassadorAvailabilityActivity screen = open(AmbassadorAvailabilityActivity.class, null);
        assertEquals("Monday,Friday,Voice calls,9:00 AM-5:00 PM", shown(screen));
        // Each tap toggles its view: Monday off, Wednesday on, voice off, video on, which leaves
        // Wednesday and Friday with video.
        for (int id : new int[]{R.id.tv_monday, R.id.tv_wednesday, R.id.tv_available_voice, R.id.tv_available_video}) {
            screen.findViewById(id).performClick();
        }
        ((CrystalRangeSeekbar) screen.findViewById(R.id.seek_bar)).setSelectedValues(28800, 64800);
        screen.findViewById(R.id.tvToolbarSave).performClick();
        waitFor(screen::isFinishing);
        // The days string keeps its trailing comma, and the three channel flags are saved as true
        // or false strings; chat was never selected.
        assertSaved(account.id, "days_available", "Wednesday,Friday,", "time_range_start", "28800", "time_range_end", "64800",
                "is_available_voiceCall", "false", "is_available_videoCall", "true", "is_available_textChat", "false");
        assertEquals("Wednesday,Friday,Video calls,8:00 AM-6:00 PM", shown(open(AmbassadorAvailabilityActivity.class, null)));
    }

    @Test
    public void logOutFromSettingsEndsTheSessionAndOpensSignIn() {
        StubServer.Account account = signIn();
        // A chat client is created first, so the logout can be seen to clear it.
        Utilities.getInstance(app).saveStringPreferences("twilioAccessToken", "chat:" + account.twilioIdentity);
        Util.initTwilioChatClient(app);
        waitFor(() -> AppController.getInstance().getChatClient() != null);

        SettingsActivity settings = open(SettingsActivity.class, null);
        settings.findViewById(R.id.settings_logout).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertStarts(SignInActivity.class, next);
        assertTrue(settings.isFinishing());
        assertNull(AppController.getInstance().getChatClient());
        assertNull(Util.getUserData());
        // The old token is polled until the server rejects it with 401. IOException is rethrown
        // unchecked because the lambda cannot throw it.
        waitFor(() -> {
            try { return AppController.getApiService().getUser(account.accessToken).execute().code() == 401; }
            catch (IOException e) { throw new AssertionError(e); }
        });
        // signed out, the sign-in screen stays instead of forwarding
        SignInActivity signInScreen = open(SignInActivity.class, next);
        assertNull(shadowOf(signInScreen).getNextStartedActivity());
        assertFalse(signInScreen.isFinishing());
    }

    @Test
    public void tourShowsTheServerPagesWithAPageCounter() {
        signIn();
        TourActivity tour = open(TourActivity.class, null);
        TextView total = tour.findViewById(R.id.tv_total_pages), current = tour.findViewById(R.id.tv_current_page);
        // The page count comes from the server asynchronously; three pages give /3.
        waitFor(() -> text(total).equals("/3"));
        ViewPager pager = tour.findViewById(R.id.pager);
        // Idling lets the pager build its page views before their text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screenText(pager).contains("Connect\nFind Ambassadors near you on the map."));
        assertEquals("1", text(current));
        // Pager items count from 0, so item 2 is the third page and the 1-based counter shows 3.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", text(current));
        assertTrue(screenText(pager).contains("Explore\nBrowse activities and resources."));
    }

    @Test
    public void aboutAndDonatePagesLoadWithTheirAddresses() {
        StubServer.Account account = signIn();
        AboutActivity about = open(AboutActivity.class, new Intent(app, AboutActivity.class)
                .putExtra(AboutActivity.EXTRA_TITLE, "About").putExtra(AboutActivity.EXTRA_URL, "about"));
        assertEquals("About", text(about.findViewById(R.id.tvToolbarTitle)));
        // A relative page name is resolved against the portal's mobile base address, while the
        // auto-pilot extra makes a full address load unchanged.
        assertEquals("https://portal.example/mobile/about", shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadedUrl());
        AboutActivity autoPilot = open(AboutActivity.class, new Intent(app, AboutActivity.class)
                .putExtra(AboutActivity.EXTRA_URL, "https://help.example/a").putExtra(AboutActivity.EXTRA_IS_AUTO_PILOT, true));
        assertEquals("https://help.example/a", shadowOf((WebView) autoPilot.findViewById(R.id.webView)).getLastLoadedUrl());

        StripeAmountActivity donate = open(StripeAmountActivity.class, null);
        WebView web = donate.findViewById(R.id.wvIdMe);
        assertEquals("https://portal.example/mobile/stripegetamount", shadowOf(web).getLastLoadedUrl());
        // The session token goes with the page request as an access_token header.
        assertEquals(account.accessToken, shadowOf(web).getLastAdditionalHttpHeaders().get("access_token"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link to the amount page is handled in the app and the screen stays; a link with the
        // congratulation marker finishes it.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://portal.example/mobile/amount")));
        assertFalse(donate.isFinishing());
        client.shouldOverrideUrlLoading(web, request("https://portal.example/mobile/oz:congratulation"));
        assertTrue(donate.isFinishing());
    }

    @Test
    public void ambassadorProgramWebFlowMakesTheUserAnAmbassador() {
        StubServer.Account account = signIn();
        AmbassadorDescriptionActivity description = open(AmbassadorDescriptionActivity.class, null);
        description.findViewById(R.id.become_ambassador_button).performClick();
        assertTrue(description.isFinishing());
        AmbassadorVerificationActivity verification = open(AmbassadorVerificationActivity.class,
                shadowOf(description).getNextStartedActivity());
        WebView web = verification.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The first page loads when the screen opens, so it has no marker. Each later marker URL
        // is handled in the app and loads the next page with the token header.
        String[] markers = {null, "oz:become_ambassador", "oz:quessionare"};
        String[] pages = {"becomeambassador", "quessionarepage", "congratulationpage"};
        for (int i = 0; i < pages.length; i++) {
            if (markers[i] != null) assertTrue(client.shouldOverrideUrlLoading(web, request(markers[i])));
            assertEquals("https://app.example/mobile/" + pages[i], shadowOf(web).getLastLoadedUrl());
            assertEquals(account.accessToken, shadowOf(web).getLastAdditionalHttpHeaders().get("access_token"));
        }
        // The final marker ends the flow. The server then marks the user as ambassador, and the
        // profile opens headed to availability.
        client.shouldOverrideUrlLoading(web, request("oz:congratulation"));
        waitFor(verification::isFinishing);
        Intent next = shadowOf(verification).getNextStartedActivity();
        assertStarts(ProfileActivity.class, next);
        assertEquals(ProfileActivity.DESTINATION_AVAILABILITY, next.getIntExtra(ProfileActivity.DESTINATION_EXTRA, -1));
        assertTrue(serverUser(account.id).has("ambassador"));
        assertTrue(Util.getUserData().isAmbassador());
    }

    @Test
    public void emergencyNumbersAreDialledAfterTheConfirmation() {
        shadowOf(app).grantPermissions(CALL_PHONE);
        EmergencyActivity emergency = open(EmergencyActivity.class, null);
        // Each entry pairs the confirmation heading with the number that is dialled.
        String[][] buttons = {{"Call 911?", "tel:911"}, {"Call the Veterans Crisis Line?", "tel:+1-800-273-8255"}};
        int[] ids = {R.id.btnCall911, R.id.btnVeteranCrisis};
        for (int i = 0; i < ids.length; i++) {
            emergency.findViewById(ids[i]).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(buttons[i][0], text(dialog.findViewById(R.id.heading1)));
            // Confirming dials with ACTION_CALL and closes the dialog.
            dialog.findViewById(R.id.tv_yes).performClick();
            Intent call = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals(buttons[i][1], call.getDataString());
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void emergencyCallGoesOnWhenThePermissionIsGranted() {
        shadowOf(app).denyPermissions(CALL_PHONE);
        EmergencyActivity emergency = open(EmergencyActivity.class, null);
        emergency.findViewById(R.id.btnVeteranCrisis).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(emergency).getLastRequestedPermission();
        shadowOf(app).grantPermissions(CALL_PHONE);
        // Feeds back the recorded request as granted, and the confirmation dialog then appears as
        // if the tap had gone through.
        emergency.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Call the Veterans Crisis Line?", text(ShadowDialog.getLatestDialog().findViewById(R.id.heading1)));
    }

    @Test
    public void emergencyWithoutCallPermissionAsksOnceThenOffersTheAppSettings() {
        shadowOf(app).denyPermissions(CALL_PHONE);
        EmergencyActivity emergency = open(EmergencyActivity.class, null);
        emergency.findViewById(R.id.btnCall911).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(emergency).getLastRequestedPermission();
        assertEquals(CALL_PHONE, asked.requestedPermissions[0]);
        // The CALL_PHONE request uses request code 2.
        assertEquals(2, asked.requestCode);
        // Cleared so that the only start read below is the one the settings dialog makes.
        shadowOf(app).clearNextStartedActivities();
        // A second tap after the request shows the app-settings dialog fragment, tagged tag,
        // instead of asking again.
        emergency.findViewById(R.id.btnCall911).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(emergency.getFragmentManager().findFragmentByTag("tag") instanceof AppSettingsDialogFragment);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Call Permission Required", shadowOf(dialog).getTitle().toString());
        // The positive button opens the system details page for this package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }
}
