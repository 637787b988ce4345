/*
 * Home screen with five tabs in a ViewPager, where a row of TextViews selects pages and mirrors
 * the current page by alpha. Push intents, the survey broadcast and the assistant chat's result
 * all lead here. Each one either sets flags on the fields of ConnectFragment, ActivitiesFragment
 * or ResourcesFragment, or opens another screen, and then switches tab so that the target fragment
 * acts on the flags when it becomes visible.
 */
package org.altano.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.altano.app.R;
import org.altano.app.fcm.MyFirebaseMessagingService;
import org.altano.app.fragments.ActivitiesFragment;
import org.altano.app.fragments.ConnectFragment;
import org.altano.app.fragments.FavoritesFragment;
import org.altano.app.fragments.MessagesFragment;
import org.altano.app.fragments.ResourcesFragment;
import org.altano.app.interfaces.OZTabManager;
import org.altano.app.twilio.chat.ChatActivity;
import org.altano.app.utils.LocationManager;
import org.altano.app.utils.SurveyManager;

/**
 * The five tabs in a ViewPager. Connect is the first page, because the other tabs load their data
 * from setUserVisibleHint and must be attached by then; all pages are kept alive.
 */
public class HomeScreen extends AppCompatActivity implements OZTabManager, View.OnClickListener {

    /**
     * Matches the result of the assistant chat in onActivityResult.
     */
    private static final int AUTO_PILOT_REQUEST = 1;
    /**
     * Kept as a field so that intent and assistant handlers can set its flags directly.
     */
    private final ConnectFragment connectFragment = new ConnectFragment();
    /**
     * Index order must match the tabs array and the casts in handleAutoPilotAction: 0 connect, 1
     * activities, 2 resources, 3 favorites, 4 messages.
     */
    private final Fragment[] pages = {connectFragment, new ActivitiesFragment(), new ResourcesFragment(),
            new FavoritesFragment(), new MessagesFragment()};
    private ViewPager pager;
    private TextView[] tabs;

    /**
     * Only raises the survey flag; the survey itself is shown elsewhere.
     */
    private final BroadcastReceiver surveyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SurveyManager.sharedInstance.setShouldShowSurvey(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        pager = findViewById(R.id.home_pager);
        // With five pages the limit is 4, so no page is ever destroyed while the activity lives.
        pager.setOffscreenPageLimit(pages.length - 1);
        // The one-argument constructor keeps the setUserVisibleHint calls the tabs rely on.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        // Same order as pages, so a tab's index is also its page position.
        tabs = new TextView[]{findViewById(R.id.tab_connect), findViewById(R.id.tab_activities),
                findViewById(R.id.tab_resources), findViewById(R.id.tab_favorites), findViewById(R.id.tab_messages)};
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                highlightTab(position);
            }
        });
        // onPageSelected does not fire for the starting page, so the first highlight is set by
        // hand.
        highlightTab(0);
        // Registered here and unregistered in onDestroy; the two must stay paired.
        registerReceiver(surveyReceiver, new IntentFilter(MyFirebaseMessagingService.ACTION_START_SURVEY));
        LocationManager.sharedInstance.startLocationServices(this);
        // Handles the launch intent too, not only the intents delivered later to onNewIntent.
        handleIntent(getIntent());
        setUpAssistantChat();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Comes before onResume, where ConnectFragment consumes the flag.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A missing extra reads as false, so ordinary launches change nothing.
     */
    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra(MyFirebaseMessagingService.ACTION_SHOW_CHAT_WAITING_ROOM, false)) {
            connectFragment.shouldOpenChatWaitingRoom = true;
            pager.setCurrentItem(0);
        }
    }

    @Override
    public void onClick(View view) {
        // Compares view identity against each tab; a view that is not a tab selects nothing.
        for (int i = 0; i < tabs.length; i++) {
            if (view == tabs[i]) {
                pager.setCurrentItem(i);
            }
        }
    }

    private void highlightTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            // The selected tab is fully opaque and every other tab is half transparent.
            tabs[i].setAlpha(i == position ? 1f : 0.5f);
        }
    }

    @Override
    public void showNewMessagesIconOnTab() {
        // Index 4 is the messages tab.
        tabs[4].setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_tab_messages_new, 0, 0);
    }

    @Override
    public void showNoMessagesIconOnTab() {
        tabs[4].setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_tab_messages, 0, 0);
    }

    /**
     * The assistant (auto-pilot) chat returns the action its assistant asked for.
     */
    private void setUpAssistantChat() {
        findViewById(R.id.home_assistant_chat).setOnClickListener(view -> {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("is_auto_pilot", true);
            startActivityForResult(intent, AUTO_PILOT_REQUEST);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chat, or any other request code, triggers no action.
        if (requestCode == AUTO_PILOT_REQUEST && resultCode == RESULT_OK) {
            handleAutoPilotAction(data.getStringExtra("action"), data.getStringExtra("idToAction"));
        }
    }

    /**
     * Comes before onResume, where ConnectFragment consumes its flags; the tabs act on a pending id
     * when they are shown.
     */
    private void handleAutoPilotAction(String action, String id) {
        // The action string comes from the chat's "action" extra; an unknown value matches no case
        // and does nothing.
        switch (action) {
            case "openchatwaitingroom":
                connectFragment.shouldOpenChatWaitingRoom = true;
                showTab(0);
                break;
            case "openchat":
                connectFragment.shouldOpenChat = true;
                showTab(0);
                break;
            case "startvoice":
                connectFragment.shouldStartVoice = true;
                showTab(0);
                break;
            case "startvideo":
                connectFragment.shouldStartVideo = true;
                showTab(0);
                break;
            // The cast relies on position 1 holding ActivitiesFragment; the id waits there until
            // that tab is shown.
            case "openactivity":
                ((ActivitiesFragment) pages[1]).idOfActivityToGoTo = id;
                showTab(1);
                break;
            case "openresource":
                ((ResourcesFragment) pages[2]).idOfResourceToGoTo = id;
                showTab(2);
                break;
            // For this action the id extra carries the URL to open.
            case "openurl":
                Intent intent = new Intent(this, AboutActivity.class);
                intent.putExtra(AboutActivity.EXTRA_URL, id);
                intent.putExtra(AboutActivity.EXTRA_IS_AUTO_PILOT, true);
                startActivity(intent);
                break;
        }
    }

    /**
     * Selecting the tab already shown gives it no visibility hint, so it gets one directly.
     */
    private void showTab(int position) {
        // Example: when Connect is already showing and "openchat" arrives, setCurrentItem(0) would
        // fire nothing, so the hint is sent directly.
        if (pager.getCurrentItem() == position) {
            pages[position].setUserVisibleHint(true);
        } else {
            pager.setCurrentItem(position);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(surveyReceiver);
        super.onDestroy();
    }
}
