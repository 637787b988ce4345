/*
 * Robolectric tests that drive HomeScreen and its Connect map against the shared StubServer. Each
 * test creates accounts, seeds filter preferences with save, starts the screen with launch and
 * takes the map from map. It then uses waitFor to wait for markers, toasts, views or started
 * activities. Filters and locations must be saved before launch so the first map load reads them.
 * Toasts, dialogs, preferences and server accounts are shared across the run, so people get a
 * unique service name and checks read only the latest toast.
 */
package org.altano.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatStore;
import com.twilio.chat.Message;

import org.altano.app.activities.AmbassadorDescriptionActivity;
import org.altano.app.activities.FiltersActivity;
import org.altano.app.activities.HomeScreen;
import org.altano.app.activities.ProfileActivity;
import org.altano.app.activities.ServicesActivity;
import org.altano.app.fcm.MyFirebaseMessagingService;
import org.altano.app.fragments.ConnectFragment;
import org.altano.app.models.User;
import org.altano.app.twilio.VideoActivity;
import org.altano.app.twilio.chat.ChatActivity;
import org.altano.app.utils.LocationManager;
import org.altano.app.utils.SurveyManager;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;
import org.altano.stubserver.StubServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Year;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HomeScreen and the Connect map, the filter label and the availability rule. */
public class HomeMapTest extends AppTest {
    /**
     * The seven day names, comma separated. Tests drop today's name with replace to build someone
     * who is not free today.
     */
    private static final String ALL_DAYS = "Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday";

    @Test
    public void homeScreenHostsTheTabsTheWaitingRoomRequestAndTheLocation() throws Exception {
        // unreadMessage needs both accounts: the partner writes into the chat channel with me.
        StubServer.Account partner = signIn();
        StubServer.Account me = signInAmbassador(Map.of(), true);
        // Waits until the message is stored, so the Messages tab icon at the later check has
        // something to react to.
        unreadMessage(partner, me);
        Context app = AppController.getInstance();
        // Granted before setup, together with the simulated GPS fix, so HomeScreen can read the
        // 35.5, -105.5 position that the camera is expected to reach.
        shadowOf(AppController.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(35.5);
        here.setLongitude(-105.5);
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        // The waiting-room extra makes the screen expand its waiting-room panel; the test later
        // sends the same intent again to an open screen.
        Intent waitingRoom = new Intent(app, HomeScreen.class).putExtra(MyFirebaseMessagingService.ACTION_SHOW_CHAT_WAITING_ROOM, true);
        ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class, waitingRoom).setup();
        HomeScreen home = controller.get();
        ViewPager pager = home.findViewById(R.id.home_pager);
        // Five tabs; the Connect fragment is the visible first page.
        assertEquals(5, pager.getAdapter().getCount());
        assertTrue(connect(home).getUserVisibleHint());
        GoogleMap map = map(home);
        waitFor(() -> new LatLng(35.5, -105.5).equals(map.getCameraPosition().target)); // read, sent to the server, then broadcast

        View room = home.findViewById(R.id.chat_waiting_room_layout);
        // The collapsed panel is exactly 75 dp (checked after the tap below), so anything taller
        // means the extra opened it.
        assertTrue(room.getLayoutParams().height > dp(home, 75));
        TextView messagesTab = home.findViewById(R.id.tab_messages);
        // Drawables are compared by constant state, because getDrawable returns a new instance
        // each time; the new-message icon follows from the unread message.
        waitFor(() -> messagesTab.getCompoundDrawables()[1].getConstantState()
                == home.getDrawable(R.drawable.ic_tab_messages_new).getConstantState());

        // The resources tab selects page index 2, and its list fills with the stub's three items.
        home.findViewById(R.id.tab_resources).performClick();
        assertEquals(2, pager.getCurrentItem());
        RecyclerView resources = home.findViewById(R.id.rvResources);
        waitFor(() -> resources.getAdapter() != null && resources.getAdapter().getItemCount() == 3);

        // Tapping the open panel collapses it back to 75 dp.
        tap(room);
        assertEquals(dp(home, 75), room.getLayoutParams().height);
        controller.pause().newIntent(waitingRoom).resume(); // as Android delivers it to the open screen
        idle(1);
        // The re-delivered intent moves the pager back to page 0 and expands the panel again.
        assertEquals(0, pager.getCurrentItem());
        assertTrue(room.getLayoutParams().height > dp(home, 75));
    }

    @Test
    public void mapShowsThePeopleAvailableNowAroundTheSavedLocation() {
        // A service name unique to this run keeps other tests' people off this map.
        String service = "Svc" + System.nanoTime();
        long now = Utilities.getCurrentTimeInSeconds();
        // Only this person should get a pin. Otto lacks today in his days, and Lou's range starts
        // 120 s from now, so he is not yet available.
        StubServer.Account open = person("Avery Open", service, ALL_DAYS, "0", "86400");
        person("Otto Otherday", service, ALL_DAYS.replace(Utilities.getCurrentDay(), ""), "0", "86400");
        person("Lou Later", service, ALL_DAYS, "" + (now + 120), "" + (now + 180));
        signIn();
        // Saved before launch: the service filter limits the load, and the saved coordinates
        // become the camera target at zoom 9.
        save("filterService", service, "userLatitude", "35.1", "userLongitude", "-106.6");

        GoogleMap map = map(launch(null).get());
        waitFor(() -> !map.getMarkers().isEmpty());
        assertEquals(1, map.getMarkers().size());
        Marker pin = map.getMarkers().get(0);
        assertEquals(open.id, ((User) pin.getTag()).getId());
        // Pins sit at the (36, -105) that person gives every account.
        assertEquals(new LatLng(36.0, -105.0), pin.getPosition());
        assertEquals(R.drawable.ic_pin_ambassador_default, pin.getIcon().getResourceId());
        assertEquals(new LatLng(35.1, -106.6), map.getCameraPosition().target);
        assertEquals(9f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void mapLoadErrorsShowTheServersMessages() throws Exception {
        StubServer.Account me = signIn();
        // An age filter the server rejects; its error text is shown as a toast, and the loading
        // dialog must be gone.
        save("filterAge", "old");
        HomeScreen home = launch(null).get();
        GoogleMap map = map(home);
        waitFor(() -> "Bad age range: old".equals(ShadowToast.getTextOfLatestToast()) && !loading(home));
        // With no saved or simulated location, the camera stays on the fallback point at zoom 3.
        assertEquals(new LatLng(36.2376974, -104.2662657), map.getCameraPosition().target);
        assertEquals(3f, map.getCameraPosition().zoom, 0f);

        // Logging out invalidates the token, so the reload that the location broadcast sets off is
        // refused and the unauthorized string is shown.
        AppController.getApiService().putLogout(me.accessToken).execute();
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent(LocationManager.LOCATION_UPDATED_INTENT_ACTION)
                .putExtra(LocationManager.LOCATION_UPDATED_LOCATION_EXTRA, new Location("user")));
        waitFor(() -> home.getString(R.string.error_unauthorized).equals(ShadowToast.getTextOfLatestToast()) && !loading(home));

        // A fresh service and account, so the final reload has exactly one known person to find.
        String service = "Svc" + System.nanoTime();
        StubServer.Account open = person("Avery Open", service, ALL_DAYS, "0", "86400");
        signIn();
        save("filterAge", "18-99999999999"); // a bound the server can't read as an int: it answers 500
        HomeScreen again = launch(null).get();
        GoogleMap reloaded = map(again);
        // The 500 answer is shown with the generic server message, not a server-supplied one.
        waitFor(() -> "Something went wrong, server not responding".equals(ShadowToast.getTextOfLatestToast()) && !loading(again));

        // A filter change after the error reloads the map.
        save("filterAge", "", "filterService", service);
        // Request code 101 with a filterResult extra is what HomeScreen receives from the filters
        // screen; the age filter was emptied, so only the service applies.
        connect(again).onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("filterResult", "Service: " + service));
        waitFor(() -> pin(reloaded, open.id) != null);
    }

    @Test
    public void mapLoadsAgainAfterAnOfflineAttempt() {
        String service = "Svc" + System.nanoTime();
        StubServer.Account open = person("Avery Open", service, ALL_DAYS, "0", "86400");
        signIn();
        save("filterService", service);
        HomeScreen home = launch(null).get();
        // Going offline after launch but before map() idles, so the first load at the 2 s mark
        // finds no connection, toasts and leaves no loading dialog.
        online(false);
        GoogleMap map = map(home);
        assertEquals("Please make sure your device is connected with internet.", ShadowToast.getTextOfLatestToast());
        assertFalse(loading(home));
        online(true);
        // Back online, a filter result triggers a new load that finds the person.
        connect(home).onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("filterResult", "Service: " + service));
        waitFor(() -> pin(map, open.id) != null);
    }

    /** A zip code the geocoder can't look up, as with no network. */
    @Implements(Geocoder.class)
    public static class OfflineGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) throws IOException {
            // Every name lookup fails, so a zip code can never become coordinates.
            throw new IOException("offline");
        }
    }

    @Test
    @Config(shadows = OfflineGeocoder.class)
    public void mapShowsTheFallbackPointWhenTheZipCodeCannotBeLookedUp() {
        // Only a zip code is known: no saved coordinates and no simulated fix, so the failed
        // lookup leaves the camera on the fallback point at zoom 3.
        signIn(Map.of("zip_code", "87501"));
        GoogleMap map = map(launch(null).get());
        assertEquals(new LatLng(36.2376974, -104.2662657), map.getCameraPosition().target);
        assertEquals(3f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void aPinOpensTheContactCardAndTogglesTheFavorite() {
        String service = "Svc" + System.nanoTime();
        // Born on 1 January thirty years ago, so the age reads 30 whatever today's date is. The
        // academy year 2026 is shown as '26.
        Map<String, String> details = Map.of("date_of_birth", "1/1/" + (Year.now().getValue() - 30), "component", "Reserve",
                "veteran", "OEF", "mos", "Medical", "military_academy", "West Point", "military_academy_year", "2026");
        StubServer.Account casey = person("Casey Vance", service, ALL_DAYS, "0", "86400", details);
        StubServer.Account me = signIn(Map.of("service", service, "lat", 35.0, "lng", -106.0));
        save("filterService", service, "filterUserType", "Users & Ambassadors");
        HomeScreen home = launch(null).get();
        GoogleMap map = map(home);
        waitFor(() -> map.getMarkers().size() == 2);

        // A marker click fills the contact card from the User stored as the marker's tag.
        map.performMarkerClick(pin(map, casey.id));
        int[] ids = {R.id.tvPinName, R.id.tvPinAge, R.id.tvPinService, R.id.tvPinComponent, R.id.tvPinVeteran, R.id.tvPinMos, R.id.tvPinAcademy};
        String[] texts = {"Casey Vance", "30", service, "Reserve", "OEF", "Medical", "West Point '26"};
        for (int i = 0; i < ids.length; i++) assertEquals(texts[i], ((TextView) home.findViewById(ids[i])).getText().toString());
        View favorite = home.findViewById(R.id.favorite_button);
        assertEquals(View.VISIBLE, home.findViewById(R.id.contact_options_layout).getVisibility());

        favorite.performClick();
        // The null check runs before the tag is read, for the moments when no marker carries
        // Casey's id; the favorite flag is read from the tag of a marker found afresh.
        waitFor(() -> pin(map, casey.id) != null && ((User) pin(map, casey.id).getTag()).isFavorite());
        assertEquals(home.getString(R.string.added_favourite), ShadowToast.getTextOfLatestToast());
        favorite.performClick();
        waitFor(() -> pin(map, casey.id) != null && !((User) pin(map, casey.id).getTag()).isFavorite());
        assertEquals(home.getString(R.string.removed_favourite), ShadowToast.getTextOfLatestToast());
        // A third toggle; the click right after it deselects before the answer arrives, and the
        // favorite must still be set.
        map.performMarkerClick(pin(map, casey.id));
        favorite.performClick();
        map.performMarkerClick(pin(map, casey.id)); // the selection is cleared before the server answers
        waitFor(() -> pin(map, casey.id) != null && ((User) pin(map, casey.id).getTag()).isFavorite());

        // On my own pin the card hides the contact options and the favorite button.
        map.performMarkerClick(pin(map, me.id));
        assertEquals(View.GONE, home.findViewById(R.id.contact_options_layout).getVisibility());
        assertEquals(View.GONE, favorite.getVisibility());
    }

    @Test
    public void filtersAreChosenAppliedAndClearedFromTheMap() throws Exception {
        // Nia matches every filter chosen below, so her pin must survive the filtered load.
        StubServer.Account nia = person("Nia Navy", "Navy", ALL_DAYS, "0", "86400",
                Map.of("component", "Reserve", "military_academy", "West Point", "military_academy_year", "2026"));
        StubServer.Account me = signIn();
        HomeScreen home = launch(null).get();
        GoogleMap map = map(home);
        TextView label = home.findViewById(R.id.tvFilterValues);

        // The filter button only starts an intent; the test builds FiltersActivity from it by
        // hand, and later hands the result back to HomeScreen.
        home.findViewById(R.id.btnFilter).performClick();
        Intent toFilters = shadowOf(home).getNextStartedActivity();
        FiltersActivity filters = Robolectric.buildActivity(FiltersActivity.class, toFilters).setup().get();
        // The update-profile banner opens ProfileActivity with the destination flag that pops back
        // to the filters.
        filters.findViewById(R.id.updateProfileBanner).performClick();
        Intent toProfile = shadowOf(filters).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), toProfile.getComponent().getClassName());
        assertEquals(ProfileActivity.DESTINATION_POP_STACK, toProfile.getIntExtra(ProfileActivity.DESTINATION_EXTRA, 0));
        choose(filters, R.id.service_heading, "Navy");
        choose(filters, R.id.component_heading, "Reserve");
        choose(filters, R.id.academy_heading, "West Point");
        choose(filters, R.id.graduating_class_heading, "2026");
        // Applying finishes the screen with a filterResult that joins each chosen filter as "Name:
        // value" with " | ".
        filters.findViewById(R.id.tvToolbarRightText).performClick();
        assertTrue(filters.isFinishing());
        Intent result = shadowOf(filters).getResultIntent();
        assertEquals("Service: Navy | Component: Reserve | Academy: West Point | Graduating Class: 2026", result.getStringExtra("filterResult"));
        // receiveResult stands in for the activity result the system would deliver; the label then
        // switches to the filtered wording.
        shadowOf(home).receiveResult(toFilters, Activity.RESULT_OK, result);
        assertEquals("All ambassadors, best match for your filters", label.getText().toString());
        // Every pin's tag must carry the Navy service once Nia's pin has arrived.
        waitFor(() -> pin(map, nia.id) != null && map.getMarkers().stream().allMatch(m -> "Navy".equals(((User) m.getTag()).getService())));

        home.findViewById(R.id.btnFilter).performClick();
        filters = Robolectric.buildActivity(FiltersActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Backing out hands back the current filter string unchanged.
        filters.onBackPressed();
        assertEquals("Service: Navy | Component: Reserve | Academy: West Point | Graduating Class: 2026",
                shadowOf(filters).getResultIntent().getStringExtra("filterResult"));
        home.findViewById(R.id.btnFilter).performClick();
        toFilters = shadowOf(home).getNextStartedActivity();
        filters = Robolectric.buildActivity(FiltersActivity.class, toFilters).setup().get();
        // The left toolbar action clears every filter: the label returns to "All ambassadors" and
        // the saved service is emptied.
        filters.findViewById(R.id.ivToolbarLetText).performClick();
        shadowOf(home).receiveResult(toFilters, Activity.RESULT_OK, shadowOf(filters).getResultIntent());
        assertEquals("All ambassadors", label.getText().toString());
        assertEquals("", Utilities.getInstance(home).getStringPreferences("filterService"));

        // The options come from the SnappyDB copy when the server turns the request down.
        AppController.getApiService().putLogout(me.accessToken).execute();
        // The list screen for "Distance" asks the server with the logged-out token, toasts the
        // refusal and still lists 5 options.
        ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class,
                new Intent(home, ServicesActivity.class).putExtra("List", "Distance").putExtra("Title", "Distance")).setup().get();
        waitFor(() -> home.getString(R.string.error_unauthorized).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, ((RecyclerView) services.findViewById(R.id.rvServices)).getAdapter().getItemCount());
    }

    @Test
    public void ambassadorBarWaitingRoomAndRoleToggle() {
        // Wally is a plain user, so the become-ambassador bar is shown.
        signIn(Map.of("name", "Wally Waits"));
        HomeScreen home = launch(null).get();
        map(home);
        View bar = home.findViewById(R.id.become_ambassador_bar_layout);
        bar.performClick();
        assertEquals(AmbassadorDescriptionActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.become_ambassador_close_image_button).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        // The closed bar stays hidden on a newly launched screen as well, so the choice outlives
        // the activity.
        assertEquals(View.GONE, launch(null).get().findViewById(R.id.become_ambassador_bar_layout).getVisibility());

        // Confirming the text request puts Wally in the waiting room, shows the awaiting-match
        // badge and a "Hold Tight!" dialog.
        home.findViewById(R.id.btnSMS).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> home.findViewById(R.id.contact_text_awaiting_match_badge).getVisibility() == View.VISIBLE);
        assertTrue(screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Hold Tight!"));

        // The ambassador account is signed in afterwards, and its new screen is where the waiting
        // room is checked.
        signInAmbassador(Map.of(), true);
        HomeScreen amb = launch(null).get();
        map(amb);
        View room = amb.findViewById(R.id.chat_waiting_room_layout);
        tap(room);
        RecyclerView waiting = amb.findViewById(R.id.chat_waiting_room_recycler_view);
        waitFor(() -> { // the newest in the waiting room is the last row
            waiting.scrollToPosition(waiting.getAdapter().getItemCount() - 1);
            return row(waiting, "Wally Waits") != null;
        });
        // Lets the scroll and layout settle before the found row is clicked.
        idle(1);
        row(waiting, "Wally Waits").performClick();
        // Picking Wally opens ChatActivity with him as the participantUser extra.
        waitFor(() -> shadowOf(amb).peekNextStartedActivity() != null);
        Intent chat = shadowOf(amb).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Wally Waits", ((User) chat.getParcelableExtra("participantUser")).getName());

        TextView role = amb.findViewById(R.id.ambassador_change_role_text_view);
        assertEquals("TAP HERE TO GET SUPPORT", role.getText().toString());
        // Switching role changes the text, hides the waiting room and clears canGiveSupport in the
        // stored user.
        amb.findViewById(R.id.ambassador_change_role_layout).performClick();
        waitFor(() -> role.getText().toString().equals("TAP HERE TO GIVE SUPPORT"));
        assertEquals(View.GONE, room.getVisibility());
        assertFalse(Util.getUserData().getAmbassador().canGiveSupport());
    }

    @Test
    public void surveyOpensAfterACallOrOnTheSurveyPush() throws Exception {
        // SurveyManager.sharedInstance is a singleton shared by all tests, so its flag is reset
        // first.
        SurveyManager.sharedInstance.setShouldShowSurvey(false);
        StubServer.Account other = signIn();
        StubServer.Account me = signIn();
        long end = System.currentTimeMillis();
        // A one-minute voice call from the other account to me, with start and end in
        // milliseconds, ending now.
        AppController.getApiService().addRecentActivity(other.accessToken, me.id, "" + (end - 60000), "" + end, "voice").execute();
        ActivityController<HomeScreen> controller = launch(null);
        HomeScreen home = controller.get();
        map(home);
        // The call button starts VideoActivity; pause and resume then act as the return from the
        // call, which opens the survey in a FlutterActivity.
        home.findViewById(R.id.btnCall).performClick();
        assertEquals(VideoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        controller.pause().resume();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(FlutterActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SurveyManager.sharedInstance.getSurveyResponseString().contains("\"id\":\"feedback-survey\""));

        // The takeSurvey push makes the next resume open the survey again, and the flag is cleared
        // afterwards.
        PushTest.deliver(Map.of("action", "takeSurvey"));
        controller.pause().resume();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(FlutterActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SurveyManager.sharedInstance.getShouldShowSurvey());
    }

    @Test
    public void filterLabelNamesEachFilter() {
        signIn();
        Context app = AppController.getInstance();
        // Filters are saved straight to preferences; filterString names each set one in a fixed
        // order, joined by " | ".
        save("filterComponent", "Active", "filterAcademy", "West Point", "filterGraduatingClass", "2026", "filterROTCProgram", "Army ROTC");
        assertEquals("Component: Active | Academy: West Point | Graduating Class: 2026 | ROTC Program: Army ROTC", Util.filterString(app));
        // Cleared first, so only the two filters saved next show up in the label.
        Utilities.getInstance(app).clearFilters(app);
        save("filterMemberType", "Veteran", "filterAge", "26-35");
        assertEquals("Member Type: Veteran | Age: 26-35", Util.filterString(app));
        // filterString also stores its label under filterResult.
        assertEquals("Member Type: Veteran | Age: 26-35", Utilities.getInstance(app).getStringPreferences("filterResult"));
    }

    @Test
    public void availabilityNeedsTodayAndTheTimeRange() {
        long now = Utilities.getCurrentTimeInSeconds();
        String today = Utilities.getCurrentDay();
        // A user is available only if today is among the days and now falls in the range. The
        // range may be written as epoch seconds or as clock times; an empty days list never
        // matches.
        assertTrue(available(ALL_DAYS, "0", "86400"));
        assertTrue(available(today, "00:00", "23:59:59"));
        assertFalse(available(ALL_DAYS.replace(today, ""), "0", "86400"));
        assertFalse(available(today, "" + (now + 120), "" + (now + 180)));
        assertFalse(available("", "0", "86400"));
    }

    private static boolean available(String days, String start, String end) {
        // The user is built through Gson so the map keys bind to User's serialized field names.
        String json = new Gson().toJson(Map.of("days_available", days, "time_range_start", start, "time_range_end", end));
        return Utilities.getUserAvailability(new Gson().fromJson(json, User.class));
    }

    private static ActivityController<HomeScreen> launch(Intent intent) {
        // setup runs the activity through create, start and resume; a null intent is accepted
        // here.
        return Robolectric.buildActivity(HomeScreen.class, intent).setup();
    }

    private static ConnectFragment connect(HomeScreen home) {
        // findFirst().get() throws if HomeScreen holds no ConnectFragment.
        return (ConnectFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ConnectFragment).findFirst().get();
    }

    /** The Connect tab's map; the first load of the people on it starts 2 s after the map is ready. */
    private static GoogleMap map(HomeScreen home) {
        // A one-slot array, because the lambda cannot assign a local variable; it stays null if
        // the map callback never runs.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) connect(home).getChildFragmentManager().findFragmentById(R.id.location_map)).getMapAsync(m -> map[0] = m);
        // Idling 2 s covers the delay before the first load, so callers see that load already
        // under way.
        idle(2);
        return map[0];
    }

    /** Whether a loading dialog of this screen is up. */
    private static boolean loading(HomeScreen home) {
        // A dialog's context wraps the activity that owns it, so comparing the base context keeps
        // dialogs from other screens in the same test out of the check.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == home);
    }

    private static Marker pin(GoogleMap map, int userId) {
        // Returns null when no marker's tag has that id; every tag is read as a User.
        return map.getMarkers().stream().filter(m -> ((User) m.getTag()).getId() == userId).findFirst().orElse(null);
    }

    private static View row(RecyclerView list, String text) {
        // Only the list's current child views are searched, so rows out of view are not found;
        // hence the scroll in the waiting-room test.
        for (int i = 0; i < list.getChildCount(); i++) if (screenText(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        return null;
    }

    /** A short press: the waiting room panel opens or closes in 500 ms. */
    private static void tap(View view) {
        // Both events share down time t, and the up comes 50 ms later, so the view sees a short
        // press rather than a long one.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Gives the 500 ms panel animation time to finish before heights are checked.
        idle(1);
    }

    private static int dp(Context context, int dp) {
        // Truncated to int the way layout heights are, so it can be compared with
        // getLayoutParams().height.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private static void save(String... keysAndValues) {
        // Keys and values alternate; an odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2)
            Utilities.getInstance(AppController.getInstance()).saveStringPreferences(keysAndValues[i], keysAndValues[i + 1]);
    }

    /** An ambassador giving support at (36, -105), on the given days and hours. */
    private static StubServer.Account person(String name, String service, String days, String start, String end, Map<String, ?>... more) {
        // Copied into a HashMap because Map.of is immutable; maps in more are applied in order and
        // replace these defaults.
        Map<String, Object> fields = new HashMap<>(Map.of("service", service, "lat", 36.0, "lng", -105.0, "days_available", days,
                "time_range_start", start, "time_range_end", end));
        for (Map<String, ?> m : more) fields.putAll(m);
        StubServer.Account account = server.createUser(uniqueEmail(), name, fields);
        // Every account made here is turned into an ambassador before it is returned.
        server.makeAmbassador(account.id, true, false);
        return account;
    }

    /** The partner opens our chat channel and writes a message I have not read. */
    private static void unreadMessage(StubServer.Account partner, StubServer.Account me) throws Exception {
        // The server names the channel between the two accounts, using the partner's token.
        String name = AppController.getApiService().getTwilioChatChannel(partner.accessToken, "" + me.id).execute()
                .body().getTwilioChatChannel().getChannelUniqueName();
        // The client acts as the partner. Each callback starts the next step: client, then the
        // channel by unique name, then a "Hi" message. Only success is handled, so a failure shows
        // up as waitFor timing out.
        ChatClient.create(AppController.getInstance(), "chat:" + partner.twilioIdentity, null, new CallbackListener<ChatClient>() {
            @Override
            public void onSuccess(ChatClient client) {
                client.getChannels().channelBuilder().withUniqueName(name).build(new CallbackListener<Channel>() {
                    @Override
                    public void onSuccess(Channel channel) {
                        channel.getMessages().sendMessage(Message.options().withBody("Hi"), new CallbackListener<Message>() {
                            @Override
                            public void onSuccess(Message message) {
                            }
                        });
                    }
                });
            }
        });
        // Blocks until the store holds a message for that channel.
        waitFor(() -> !ChatStore.messages(name).isEmpty());
    }

    private static void choose(Activity filters, int heading, String option) {
        // The heading starts ServicesActivity, which is built by hand from the started intent.
        filters.findViewById(heading).performClick();
        ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class, shadowOf(filters).getNextStartedActivity()).setup().get();
        RecyclerView list = services.findViewById(R.id.rvServices);
        // Options arrive from the server, so the row is awaited before it is clicked.
        waitFor(() -> row(list, option) != null);
        row(list, option).findViewById(R.id.card_view).performClick();
        // The right toolbar action confirms the choice and must finish the screen.
        services.findViewById(R.id.tvToolbarRightText).performClick();
        assertTrue(services.isFinishing());
    }
}
