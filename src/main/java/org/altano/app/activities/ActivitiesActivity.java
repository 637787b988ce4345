/*
 * Lists activities passed in through the launching intent in a RecyclerView, or shows a "not
 * found" label when the list is empty. Tapping an item either opens its video link in an external
 * viewer, first reporting the view to the server, or opens ResourcesDetailActivity with the item's
 * fields in a bundle. The toolbar back arrow and the system back button both go through goBack,
 * which pops fragments before leaving the activity.
 */
package org.altano.app.activities;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.altano.app.AppController;
import org.altano.app.R;
import org.altano.app.adapters.ActivitiesAdapter;
import org.altano.app.enums.ResourceType;
import org.altano.app.models.Activities;
import org.altano.app.utils.AnalyticsManager;
import org.altano.app.utils.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivitiesActivity extends AppCompatActivity implements View.OnClickListener, ActivitiesAdapter.ClickListener{

    private List<Activities> activitiesList = new ArrayList<>();
    private ImageView ivback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_activities_list);
        initializeToolbar();
        Intent activitesListIntent = getIntent ();
        if(activitesListIntent != null)
        {
            // Replaces the default empty list with the serialized list stored under
            // "activities_list"; the adapter and the click handler both index into this same list.
            activitiesList = (List<Activities>) activitesListIntent.getSerializableExtra("activities_list");
            initialize ();
            initializeClickListeners ();
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its view-inflation interceptors apply to this
        // screen's layout.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void initialize() {
        RecyclerView recyclerView =  findViewById(R.id.rvActivities);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ActivitiesAdapter activitiesAdapter = new ActivitiesAdapter(activitiesList,this,this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(activitiesAdapter);
        recyclerView.scrollToPosition(0);
        TextView recordsNotFound = findViewById(R.id.tv_record_not_found);

        // An empty list hides the RecyclerView and shows the not-found text; the adapter is still
        // attached, just invisible.
        if(activitiesList.isEmpty()){
            recyclerView.setVisibility(View.GONE);
            recordsNotFound.setVisibility(View.VISIBLE);
        }
    }

    private void initializeToolbar() {
        TextView tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        tvToolbarTitle.setText(getString(R.string.title_category_tab));
        tvToolbarTitle.setVisibility(View.VISIBLE);
        ivback = findViewById(R.id.ivToolbarBack);
        ivback.setVisibility(View.VISIBLE);
    }

    private void initializeClickListeners() {
        ivback.setOnClickListener(this);
    }

    @Override
    public void onClick(View rootView) {
        if (rootView == ivback)
            goBack();
    }

    private void goBack() {
        // When fragments are on the back stack, pops all of them in one go instead of finishing
        // the activity; only with an empty stack does back close the screen.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            super.onBackPressed();
        }
    }
    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onItemClicked(int position, String videoURL) {
        //Get  selected item at click position
        Activities activityDetails = activitiesList.get(position);
        // Opens the link only when the URL is non-empty and passes URLUtil.isValidUrl; anything
        // else, e.g. "" or "abc", falls through to the in-app detail screen.
        if (!videoURL.equals("") && (URLUtil.isValidUrl(videoURL))) {
            logUserViewedActivity(activityDetails.getId());
            startActivity ( new Intent ( Intent.ACTION_VIEW, Uri.parse (videoURL) ) );
        } else {
            // Logs the opened activity by title, then packs title, description, image, id and
            // ResourceType.ACTIVITY as an int so ResourcesDetailActivity can render it as an
            // activity resource.
            AnalyticsManager.sharedInstance.logOpenedActivity(activityDetails.getTitle());
            Bundle activitiesBundle = new Bundle();
            activitiesBundle.putString("resource_title",activityDetails.getTitle());
            activitiesBundle.putString("resource_description",activityDetails.getDescription());
            activitiesBundle.putString("resource_image",activityDetails.getImage());
            activitiesBundle.putString("resource_activity_title",getResources().getString(R.string.title_activity_tab));
            activitiesBundle.putString("resource_id",activityDetails.getId());
            activitiesBundle.putInt("resource_type",ResourceType.ACTIVITY.toInt());
            Intent pdfIntent = new Intent(getApplicationContext(),ResourcesDetailActivity.class);
            pdfIntent.putExtras(activitiesBundle);
            startActivity(pdfIntent);
        }

    }

    @Override
    public void onItemLongClicked(int position) {

    }

    /**
     * Reports the viewed activity using the stored access token as a fire-and-forget call; both
     * callbacks are empty, so the result and any failure are ignored.
     */
    private void logUserViewedActivity(String activityId) {
        String accessToken = Utilities.getInstance(this).getStringPreferences("userAccessToken");
        Call<Void> call = AppController.getApiService().postUserViewedActivity(accessToken, activityId);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }
}
