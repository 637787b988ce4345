/*
 * Shows activity categories in a tab and opens a category's activities in ActivitiesActivity when
 * one is tapped. Both onCreateView and setUserVisibleHint route into hitActivitiesRequest, gated
 * by isFirstTime and idOfActivityToGoTo, so the list loads once per fragment unless a target
 * category is pending. The response refills categoryList in place, the same list the
 * CategoryAdapter draws, and then notifies the adapter. When idOfActivityToGoTo is set, a
 * successful load also opens that category through onItemClicked. The toolbar's settings and
 * emergency icons each start their own screen.
 */
package org.altano.app.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookSdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.altano.app.ApiResponse.ActivitiesListResponse;
import org.altano.app.AppController;
import org.altano.app.R;
import org.altano.app.activities.ActivitiesActivity;
import org.altano.app.activities.EmergencyActivity;
import org.altano.app.activities.SettingsActivity;
import org.altano.app.adapters.CategoryAdapter;
import org.altano.app.models.Activities;
import org.altano.app.models.Category;
import org.altano.app.utils.AnalyticsManager;
import org.altano.app.utils.StatusCode;
import org.altano.app.utils.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.altano.app.utils.Util.getUserData;
import static org.altano.app.utils.Util.isConnectingToInternet;
import static org.altano.app.utils.Util.loadingDialog;
import static org.altano.app.utils.Util.showToastMsg;

public class ActivitiesFragment extends Fragment implements CategoryAdapter.ClickListener, View.OnClickListener {

    /**
     * The adapter holds this same list, so it is cleared and refilled but never reassigned; a new
     * list object would leave the adapter drawing stale data.
     */
    private final List<Category> categoryList = new ArrayList<>();
    /**
     * While this is non-null, every visibility-hint call after the view exists fetches again. It
     * is reset to null once a 200 response with a list has opened the matching category.
     */
    public String idOfActivityToGoTo = null;
    private CategoryAdapter mAdapter;
    private RecyclerView recyclerView;
    /**
     * Built once in onCreate and reused: each request shows it and both callbacks dismiss it.
     */
    private Dialog progressBar;
    private TextView tvRecordNotFound;
    /**
     * Limits the automatic load to the first request sent once the tab is visible; an offline
     * visit sends none. Later visits keep the current list unless idOfActivityToGoTo is set.
     */
    private boolean isFirstTime = true;
    private ImageView ivSetting,ivEmergencyCall;

    public ActivitiesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists, so it is ready for the first request, which onCreateView
        // or setUserVisibleHint can send.
        progressBar = loadingDialog(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activities, container, false);
        // initializeToolbar runs before initializeClickListeners because it assigns ivSetting and
        // ivEmergencyCall, which the listeners attach to.
        initializeToolbar(view);
        initialize(view);
        initializeClickListeners();
        // A pager may mark the tab visible before its view exists; the load then starts here.
        if ((getUserVisibleHint() && isFirstTime) || (idOfActivityToGoTo != null)) {
            hitActivitiesRequest();
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pending idOfActivityToGoTo forces a fetch even when the hint reports that the tab is
        // being hidden. Before the view exists, onCreateView loads instead.
        if (getView() != null && ((isVisibleToUser && isFirstTime) || (idOfActivityToGoTo != null))) {
            hitActivitiesRequest();
        }
    }

    private void initialize(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.rvActivities);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Passing this as the ClickListener routes row taps back to onItemClicked with the row
        // position, which indexes categoryList.
        mAdapter = new CategoryAdapter(categoryList, getContext(), this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.scrollToPosition(0);
        tvRecordNotFound = view.findViewById(R.id.tv_record_not_found);
        getUserData();
    }

    private void initializeToolbar(View view) {
        TextView tvTitle = view.findViewById(R.id.tvToolbarTitle);
        tvTitle.setText(getString(R.string.title_category_tab));
        tvTitle.setVisibility(View.VISIBLE);
        ivSetting = view.findViewById(R.id.ivToolbarMenu);
        ivSetting.setVisibility(View.VISIBLE);
        ivEmergencyCall = view.findViewById(R.id.ivToolbarFilter);
        ivEmergencyCall.setVisibility(View.VISIBLE);
    }

    private void initializeClickListeners(){
        ivSetting.setOnClickListener(this);
        ivEmergencyCall.setOnClickListener(this);
    }

    @Override
    public void onItemClicked(int position) {
        // The position indexes categoryList directly, so it must match the adapter's order; the
        // analytics event is logged even when the category has no activities and nothing opens.
        Category category = categoryList.get(position);
        AnalyticsManager.sharedInstance.logOpenedActivityCategory(category.getTitle());
        List<Activities> activityList = category.getActivitiesList();
        if (!activityList.isEmpty()) {
            // The list travels as a Serializable extra under activities_list, so the cast holds
            // only when its runtime class implements Serializable, as ArrayList does.
            Serializable activity_serializable = (Serializable) activityList;
            Intent intent = new Intent(getContext(), ActivitiesActivity.class);
            intent.putExtra("activities_list", activity_serializable);
            startActivity(intent);
        }
    }

    @Override
    public void onItemLongClicked(int position) {

    }

    @Override
    public void onClick(View view) {
        // The target screen is chosen by comparing the clicked view with the two stored toolbar
        // icons by identity.
        Intent intent = null;
        if (view == ivSetting) {
            intent = new Intent(getContext(), SettingsActivity.class);
        }
        if(view == ivEmergencyCall){
            intent = new Intent(getContext(), EmergencyActivity.class);
        }
        startActivity(intent);
    }

    private void hitActivitiesRequest() {
        // The offline check returns before isFirstTime is cleared, so the automatic load stays
        // pending and the next visible hint tries again.
        if (!isConnectingToInternet(getContext())) {
            showToastMsg(getContext(), "Please make sure your device is connected with internet.");
            return;
        }
        isFirstTime = false;
        progressBar.show();
        // The token stored under userAccessToken is sent as it is; enqueue runs the call in the
        // background and Retrofit delivers the callback on the main thread.
        String accessToken = Utilities.getInstance(getContext()).getStringPreferences("userAccessToken");
        Call<ActivitiesListResponse> call = AppController.getApiService().getActivitiesResponse(accessToken);
        call.enqueue(new Callback<ActivitiesListResponse>() {
            @Override
            public void onResponse(Call<ActivitiesListResponse> call, Response<ActivitiesListResponse> response) {
                progressBar.dismiss();
                // A 401 only shows the unauthorized message; the current list and view visibility
                // stay as they were.
                if (response.code() == 401) {
                    showToastMsg(FacebookSdk.getApplicationContext(), FacebookSdk.getApplicationContext().getString(R.string.error_unauthorized));
                } else {

                    // Retrofit gives a null body for non-2xx codes, so for any of those other than
                    // 401 body() throws NullPointerException and the catch shows the generic
                    // message; any other exception in this block ends the same way.
                    try {
                        // Success is read from responseCode in the parsed body, not only from the
                        // HTTP status.
                        if (response.body().getResponseCode() == StatusCode.SUCCESS) {
                            List<Category> list = response.body().getCategoryList();
                            // A null list leaves the old rows and shows a toast; an empty but
                            // non-null list clears the rows and still shows the RecyclerView
                            // rather than the not-found text.
                            if (list != null) {
                                categoryList.clear();
                                categoryList.addAll(list);
                                mAdapter.notifyDataSetChanged();
                                tvRecordNotFound.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);

                                // Scans in order for the first category whose ID equals the
                                // pending one: with IDs 4, 9 and 12 and a pending 9, position is
                                // 1. With no match, position stays 0 and the first category opens.
                                if(idOfActivityToGoTo != null && !idOfActivityToGoTo.isEmpty()){
                                    int position = 0;
                                    for (int i = 0; i< categoryList.size(); i++){
                                        if(categoryList.get(i).getID().equals(idOfActivityToGoTo)){
                                            position = i;
                                            break;
                                        }
                                    }
                                    onItemClicked(position);
                                    // Cleared only after navigation, so later visibility hints
                                    // stop forcing fetches and fall back to the isFirstTime rule.
                                    idOfActivityToGoTo = null;
                                }
                            } else {
                                showToastMsg(getContext(), "No Category Found");
                            }
                        } else if (response.body().getResponseCode() == StatusCode.RECORD_NOT_FOUND) {
                            tvRecordNotFound.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong");
                    }
                }
            }

            @Override
            public void onFailure(Call<ActivitiesListResponse> call, Throwable error) {
                progressBar.dismiss();
                // Transport or parsing failures land here; the list on screen is left unchanged.
                Log.e("Activities", error.getMessage());
                showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong, server not responding");
            }
        });

    }
}
