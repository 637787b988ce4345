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
import org.altano.app.utils.LocationManager;
import org.altano.app.utils.SurveyManager;

/**
 * The five tabs in a ViewPager. Connect is the first page, because the other tabs load their data
 * from setUserVisibleHint and must be attached by then; all pages are kept alive.
 */
public class HomeScreen extends AppCompatActivity implements OZTabManager, View.OnClickListener {

    private final ConnectFragment connectFragment = new ConnectFragment();
    private final Fragment[] pages = {connectFragment, new ActivitiesFragment(), new ResourcesFragment(),
            new FavoritesFragment(), new MessagesFragment()};
    private ViewPager pager;
    private TextView[] tabs;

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
        highlightTab(0);
        registerReceiver(surveyReceiver, new IntentFilter(MyFirebaseMessagingService.ACTION_START_SURVEY));
        LocationManager.sharedInstance.startLocationServices(this);
        handleIntent(getIntent());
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

    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra(MyFirebaseMessagingService.ACTION_SHOW_CHAT_WAITING_ROOM, false)) {
            connectFragment.shouldOpenChatWaitingRoom = true;
            pager.setCurrentItem(0);
        }
    }

    @Override
    public void onClick(View view) {
        for (int i = 0; i < tabs.length; i++) {
            if (view == tabs[i]) {
                pager.setCurrentItem(i);
            }
        }
    }

    private void highlightTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setAlpha(i == position ? 1f : 0.5f);
        }
    }

    @Override
    public void showNewMessagesIconOnTab() {
        tabs[4].setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_tab_messages_new, 0, 0);
    }

    @Override
    public void showNoMessagesIconOnTab() {
        tabs[4].setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_tab_messages, 0, 0);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(surveyReceiver);
        super.onDestroy();
    }
}
