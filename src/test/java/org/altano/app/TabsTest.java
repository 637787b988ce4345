/*
 * Drives HomeScreen's Resources, Activities and Favorites tabs under Robolectric against the
 * server shared through AppTest, and every test signs in first. Helpers build the screen, find a
 * tab's fragment, wait for a list row to be bound and check which screen a tap started. Each test
 * taps views and compares the started Intent's extras, the rows' text or the latest toast with
 * what the server serves. Lists fill and views are logged by background requests, so every check
 * that depends on them goes through waitFor.
 */
package org.altano.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.altano.app.activities.ActivitiesActivity;
import org.altano.app.activities.EmergencyActivity;
import org.altano.app.activities.HomeScreen;
import org.altano.app.activities.ResourcesDetailActivity;
import org.altano.app.activities.SettingsActivity;
import org.altano.app.enums.ResourceType;
import org.altano.app.fragments.ActivitiesFragment;
import org.altano.app.fragments.FavoritesFragment;
import org.altano.app.fragments.ResourcesFragment;
import org.altano.app.models.Activities;
import org.altano.app.models.TwilioChatChannel;
import org.altano.app.models.User;
import org.altano.app.twilio.VideoActivity;
import org.altano.app.twilio.chat.ChatActivity;
import org.altano.app.utils.Utilities;
import org.altano.stubserver.StubServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The Resources, Activities and Favorites tabs of HomeScreen. */
public class TabsTest extends AppTest {

    /**
     * setup() runs the lifecycle up to resumed and visible, so findViewById and clicks work at
     * once; each call builds a fresh HomeScreen.
     */
    private static HomeScreen home() {
        return Robolectric.buildActivity(HomeScreen.class).setup().get();
    }

    /**
     * Returns the first fragment of the requested type that the support manager holds, cast to
     * that type. It throws AssertionError instead of returning null, so a missing tab fails with
     * its class named.
     */
    private static <T extends Fragment> T fragment(HomeScreen home, Class<T> cls) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        throw new AssertionError(cls + " not in HomeScreen");
    }

    /** Row i of a list once it has count rows. */
    private static View row(RecyclerView list, int count, int i) {
        // Waits both for the item count and for a bound holder at that position, because a row can
        // be counted before layout binds it. For example, row(list, 3, 1) needs three items and a
        // holder at position 1.
        waitFor(() -> list.getAdapter().getItemCount() == count && list.findViewHolderForAdapterPosition(i) != null);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static Intent started(Activity from, Class<?> cls) {
        // peek leaves the Intent queued while waiting, and getNextStartedActivity then removes it,
        // so the next call to started sees the next Intent and not this one.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void resourcesTabOpensAResourceByIdAndByTap() {
        signIn();
        HomeScreen home = home();
        // Setting the pending id before the tab is shown makes the tab open that resource's detail
        // screen straight away, so the first started Intent must carry r3.
        fragment(home, ResourcesFragment.class).idOfResourceToGoTo = "r3";
        home.findViewById(R.id.tab_resources).performClick();
        assertEquals("r3", started(home, ResourcesDetailActivity.class).getStringExtra("resource_id"));

        RecyclerView list = home.findViewById(R.id.rvResources);
        // The list still loads after the jump; position 1 of the three resources is r2, as the
        // extras below confirm.
        View row = row(list, 3, 1);
        assertEquals("Transition Help\nGuides for moving from service to civilian life.\n", screenText(row));
        row.performClick();
        Intent detail = started(home, ResourcesDetailActivity.class);
        assertEquals("Transition Help", detail.getStringExtra("resource_title"));
        assertEquals("Guides for moving from service to civilian life.", detail.getStringExtra("resource_description"));
        assertEquals("https://portal.example/img/transition.png", detail.getStringExtra("resource_image"));
        assertEquals("r2", detail.getStringExtra("resource_id"));
        assertEquals("Resources", detail.getStringExtra("resource_activity_title"));
        assertEquals(ResourceType.RESOURCE.toInt(), detail.getIntExtra("resource_type", -1));
    }

    @Test
    public void activitiesTabOpensCategoriesLinksAndDetails() {
        // The account is kept so that the server's view log for this account can be read below.
        StubServer.Account me = signIn();
        HomeScreen home = home();
        // Opening the pending category starts ActivitiesActivity with a serialized list that
        // begins with a3.
        fragment(home, ActivitiesFragment.class).idOfActivityToGoTo = "c2";
        home.findViewById(R.id.tab_activities).performClick();
        Intent category = started(home, ActivitiesActivity.class);
        assertEquals("a3", firstActivityId(category));

        RecyclerView categories = home.findViewById(R.id.rvActivities);
        assertEquals("2\nGet Outside\n", screenText(row(categories, 3, 0)));
        // row is called again only to get the holder's current itemView; the first call already
        // waited for the list.
        row(categories, 3, 0).performClick();
        assertEquals("a1", firstActivityId(started(home, ActivitiesActivity.class)));

        // The Intent captured for c2 is replayed to build ActivitiesActivity directly, so its list
        // holds a3 and then a4.
        ActivitiesActivity activities = Robolectric.buildActivity(ActivitiesActivity.class, category).setup().get();
        RecyclerView list = activities.findViewById(R.id.rvActivities);
        // Row 0 (a3) opens its link with ACTION_VIEW instead of a detail screen, and the view is
        // also logged on the server as activity:a3.
        row(list, 2, 0).performClick();
        waitFor(() -> shadowOf(activities).peekNextStartedActivity() != null);
        Intent link = shadowOf(activities).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://portal.example/buddy", link.getAction() + " " + link.getDataString());
        // The log is written by a background request, so the test waits for it instead of
        // asserting at once.
        waitFor(() -> server.viewed(me.id).contains("activity:a3"));

        // Row 1 (a4) opens the detail screen instead, typed as ACTIVITY.
        row(list, 2, 1).performClick();
        Intent detail = started(activities, ResourcesDetailActivity.class);
        assertEquals("Write a Letter", detail.getStringExtra("resource_title"));
        assertEquals("a4", detail.getStringExtra("resource_id"));
        assertEquals(ResourceType.ACTIVITY.toInt(), detail.getIntExtra("resource_type", -1));
    }

    @Test
    public void tabsLoadOnceBackOnlineAndWhenShownBeforeTheyAreAdded() throws Exception {
        StubServer.Account me = signIn();
        // The favorite is added before HomeScreen is built, so the favorites list has the one row
        // counted below.
        favorite(me, "Alex Friend", true, "");
        HomeScreen home = home();
        // While offline, tapping the tabs loads nothing and shows the connectivity toast; only the
        // latest toast is checked.
        online(false);
        home.findViewById(R.id.tab_activities).performClick();
        home.findViewById(R.id.tab_resources).performClick();
        assertEquals("Please make sure your device is connected with internet.", ShadowToast.getTextOfLatestToast());
        // Back online, tapping each tab again must load its three rows, so a failed attempt must
        // not block a later load.
        online(true);
        home.findViewById(R.id.tab_activities).performClick();
        row(home.findViewById(R.id.rvActivities), 3, 0);
        home.findViewById(R.id.tab_resources).performClick();
        row(home.findViewById(R.id.rvResources), 3, 0);

        // A pager can mark a tab visible before the tab is added; it loads once it has its view.
        Fragment[] tabs = {new ActivitiesFragment(), new ResourcesFragment(), new FavoritesFragment()};
        int[] lists = {R.id.rvActivities, R.id.rvResources, R.id.rvFavorites};
        // Counts pair with the lists by index: three activities, three resources and one favorite.
        int[] counts = {3, 3, 1};
        for (int i = 0; i < tabs.length; i++) {
            Fragment tab = tabs[i];
            // The hint is set while the fragment is still detached. commitNow attaches it
            // synchronously, so getView is not null on the next line.
            tab.setUserVisibleHint(true);
            home.getSupportFragmentManager().beginTransaction().add(tab, null).commitNow();
            RecyclerView list = tab.getView().findViewById(lists[i]);
            // Copied into a local so that the lambda captures a value that is effectively final; i
            // changes on every turn.
            int count = counts[i];
            waitFor(() -> list.getAdapter().getItemCount() == count);
        }
    }

    @Test
    public void anExpiredSessionAnsweredAfterLeavingTheTabsIsShown() {
        signIn();
        // Each tab gets its own HomeScreen, and the toast must still appear after that screen has
        // been destroyed.
        for (int tab : new int[]{R.id.tab_activities, R.id.tab_resources, R.id.tab_favorites}) {
            Utilities prefs = Utilities.getInstance(AppController.getInstance());
            // Clearing the Twilio token lets the wait below see when the map tab's own request has
            // finished, so that request is not the one sent with the expired token.
            prefs.saveStringPreferences("twilioAccessToken", "");
            ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
            waitFor(() -> !prefs.getStringPreferences("twilioAccessToken").isEmpty()); // the map tab's own request
            // The real token is kept so it can be restored at the end of the turn for the next
            // tab.
            String token = prefs.getStringPreferences("userAccessToken");
            prefs.saveStringPreferences("userAccessToken", "expired");
            controller.get().findViewById(tab).performClick();
            // The screen is torn down right after the tap, so the unauthorized reply arrives with
            // no live activity and must still raise the toast.
            controller.pause().stop().destroy();
            waitFor(() -> AppController.getInstance().getString(R.string.error_unauthorized).equals(ShadowToast.getTextOfLatestToast()));
            // Reset so that the next turn's wait cannot pass on this turn's toast.
            ShadowToast.reset();
            prefs.saveStringPreferences("userAccessToken", token);
        }
    }

    @SuppressWarnings("unchecked")
    private static String firstActivityId(Intent intent) {
        return ((List<Activities>) intent.getSerializableExtra("activities_list")).get(0).getId();
    }

    @Test
    public void detailScreenLogsTheViewByItsType() {
        StubServer.Account me = signIn();
        // The description is HTML, and the screen shows it with the tags removed, as "Call 988
        // now".
        ResourcesDetailActivity detail = openDetail(ResourceType.RESOURCE, "r1", "Call <a href=\"tel:988\">988</a> now");
        assertEquals("Resources\nThe title\nCall 988 now\n", screenText(detail.getWindow().getDecorView()));
        // Waiting for size 1 before opening the second detail screen fixes the order that the log
        // is checked in at the end.
        waitFor(() -> server.viewed(me.id).size() == 1);
        openDetail(ResourceType.ACTIVITY, "a2", "Text");
        waitFor(() -> server.viewed(me.id).size() == 2);
        // Views are logged as type:id, so the same screen logs a resource or an activity according
        // to its type extra.
        assertEquals(Arrays.asList("resource:r1", "activity:a2"), server.viewed(me.id));
    }

    /**
     * Builds the Intent with title, description, section title, id and type extras and launches
     * the detail screen through the full lifecycle.
     */
    private static ResourcesDetailActivity openDetail(ResourceType type, String id, String description) {
        Intent intent = new Intent(AppController.getInstance(), ResourcesDetailActivity.class)
                .putExtra("resource_title", "The title").putExtra("resource_description", description)
                .putExtra("resource_activity_title", "Resources").putExtra("resource_id", id).putExtra("resource_type", type.toInt());
        return Robolectric.buildActivity(ResourcesDetailActivity.class, intent).setup().get();
    }

    /**
     * Creates a new server user with the given availability and adds it as a favorite of me
     * through the app's own API, synchronously with execute. days is a comma-separated list of
     * weekday names. The time range is the same for every favorite, so only the days and the voice
     * flag differ between them.
     */
    private static StubServer.Account favorite(StubServer.Account me, String name, boolean voice, String days) throws Exception {
        Map<String, Object> fields = new HashMap<>();
        fields.put("days_available", days);
        fields.put("time_range_start", "0");
        fields.put("time_range_end", "86400");
        fields.put("is_available_textChat", true);
        fields.put("is_available_voiceCall", voice);
        fields.put("is_available_videoCall", true);
        StubServer.Account friend = server.createUser(uniqueEmail(), name, fields);
        AppController.getApiService().addFavoriteUser(me.accessToken, friend.id).execute();
        return friend;
    }

    /**
     * Opens the favorites tab, waits for exactly one row and checks its text, so any test that
     * uses it must have added exactly one favorite.
     */
    private static View favoritesRow(HomeScreen home, String text) {
        home.findViewById(R.id.tab_favorites).performClick();
        View row = row(home.findViewById(R.id.rvFavorites), 1, 0);
        assertEquals(text, screenText(row));
        return row;
    }

    @Test
    public void favoritesTabStartsChatAndCalls() throws Exception {
        StubServer.Account me = signIn();
        // With all seven days listed, the chat and call taps go through; with the empty days
        // string used elsewhere, the same taps only give the not-available toast.
        StubServer.Account friend = favorite(me, "Alex Friend", true, "Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday");
        HomeScreen home = home();
        View row = favoritesRow(home, "Alex Friend\n");

        row.findViewById(R.id.ivChat).performClick();
        Intent chat = started(home, ChatActivity.class);
        assertEquals(friend.id, ((User) chat.getParcelableExtra("participantUser")).getId());
        TwilioChatChannel channel = chat.getParcelableExtra("chatData");
        assertEquals(me.id + "/" + friend.id, channel.getSenderId() + "/" + channel.getReceiverId());
        // Opening the chat also stores a Twilio token, which the server forms from chat: and the
        // user's identity.
        assertEquals("chat:" + me.twilioIdentity, Utilities.getInstance(home).getStringPreferences("twilioAccessToken"));

        // Voice and video both open VideoActivity, and only is_video_call tells them apart.
        for (int icon : new int[]{R.id.ivVoiceCall, R.id.ivVideoCall}) {
            row.findViewById(icon).performClick();
            Intent call = started(home, VideoActivity.class);
            assertEquals(icon == R.id.ivVideoCall, call.getBooleanExtra("is_video_call", false));
            assertEquals(friend.id, ((User) call.getParcelableExtra("participantUser")).getId());
        }

        View tab = fragment(home, FavoritesFragment.class).getView();
        tab.findViewById(R.id.ivToolbarMenu).performClick();
        started(home, SettingsActivity.class);
        // Despite its id, the filter button is expected to open EmergencyActivity.
        tab.findViewById(R.id.ivToolbarFilter).performClick();
        started(home, EmergencyActivity.class);
    }

    @Test
    public void favoriteOutOfHoursCannotBeReached() throws Exception {
        StubServer.Account me = signIn();
        // With voice off and no days, the voice icon is hidden and the other two icons only show a
        // toast.
        favorite(me, "Robin Away", false, "");
        HomeScreen home = home();
        View row = favoritesRow(home, "Robin Away\n");
        assertEquals(View.GONE, row.findViewById(R.id.ivVoiceCall).getVisibility());
        for (int icon : new int[]{R.id.ivChat, R.id.ivVideoCall}) {
            ShadowToast.reset();
            row.findViewById(icon).performClick();
            assertEquals("User is not available at this time", ShadowToast.getTextOfLatestToast());
            // A null Intent proves that the tap started no screen.
            assertNull(shadowOf(home).getNextStartedActivity());
        }
    }

    @Test
    public void recycledRowsShowTheirOwnCategoryAndFavorite() throws Exception {
        StubServer.Account me = signIn();
        favorite(me, "Alex Friend", true, "Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday");
        favorite(me, "Robin Away", false, "");
        HomeScreen home = home();
        home.findViewById(R.id.tab_activities).performClick();
        RecyclerView categories = home.findViewById(R.id.rvActivities);
        View category = row(categories, 3, 0);
        // rebind from AppTest binds another position into the same view. After the row has shown
        // the empty third category, binding it back to position 0 must restore the full text and
        // an alpha of 1.
        assertEquals("Give Back\nNew activities are coming soon.\n", screenText(rebind(categories, category, 2)));
        assertEquals("2\nGet Outside\n", screenText(rebind(categories, category, 0)));
        assertEquals(1f, category.findViewById(R.id.iv_background).getAlpha(), 0f);

        home.findViewById(R.id.tab_favorites).performClick();
        RecyclerView favorites = home.findViewById(R.id.rvFavorites);
        // The order of favorites is not fixed, so the away friend's position is read from row 0's
        // text, and 1 - away is the other position.
        int away = screenText(row(favorites, 2, 0)).equals("Robin Away\n") ? 0 : 1;
        View favorite = row(favorites, 2, 1 - away);
        assertEquals(View.VISIBLE, favorite.findViewById(R.id.ivVoiceCall).getVisibility());
        // Rebinding the available friend's row to the away friend must hide the voice icon again,
        // so state from the earlier bind does not carry over.
        assertEquals("Robin Away\n", screenText(rebind(favorites, favorite, away)));
        assertEquals(View.GONE, favorite.findViewById(R.id.ivVoiceCall).getVisibility());
    }

    @Test
    public void aTapWhileTheListChangesIsIgnored() throws Exception {
        // The signed-in account is passed straight to favorite, which adds one favorite so the
        // third tab has a row.
        favorite(signIn(), "Alex Friend", true, "Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday");
        HomeScreen home = home();
        // Each entry holds a tab button, its list and the number of rows the list must show.
        int[][] tabs = {{R.id.tab_resources, R.id.rvResources, 3}, {R.id.tab_activities, R.id.rvActivities, 3},
                {R.id.tab_favorites, R.id.rvFavorites, 1}};
        for (int[] tab : tabs) {
            home.findViewById(tab[0]).performClick();
            RecyclerView list = home.findViewById(tab[1]);
            View row = row(list, tab[2], 0);
            // notifyDataSetChanged leaves each holder's adapter position unknown until the next
            // layout, so the tap comes while the list is changing and must start nothing.
            list.getAdapter().notifyDataSetChanged();
            row.performClick();
            assertNull(shadowOf(home).getNextStartedActivity());
        }
    }

    @Test
    public void favoritesTabShowsEmptyListAndExpiredSession() {
        // No favorite is added, so the list comes back empty and the not-found message appears.
        signIn();
        HomeScreen home = home();
        home.findViewById(R.id.tab_favorites).performClick();
        View empty = fragment(home, FavoritesFragment.class).getView().findViewById(R.id.tv_record_not_found);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No favorites yet\n", screenText(empty));

        Utilities.getInstance(home).saveStringPreferences("userAccessToken", "expired");
        // Switching to the connect tab and back makes the favorites tab request again, and with
        // the expired token the reply raises the unauthorized toast.
        home.findViewById(R.id.tab_connect).performClick();
        home.findViewById(R.id.tab_favorites).performClick();
        waitFor(() -> home.getString(R.string.error_unauthorized).equals(ShadowToast.getTextOfLatestToast()));
    }
}
