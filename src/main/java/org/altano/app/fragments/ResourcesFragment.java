/*
 * Lists resources fetched from the server and opens a detail screen for the one tapped, or for one
 * whose id was placed in idOfResourceToGoTo. Loading starts from onCreateView or
 * setUserVisibleHint, whichever runs once the view exists and the tab is visible for the first
 * time, or from either call while an id is pending. hitResourcesRequest replaces the shared
 * resourcesList that backs the adapter. Then, if an id is pending, it finds that resource's
 * position and passes it to onItemClicked, the same path a tap takes. The pending id is cleared
 * after that jump and in onPause.
 */
package org.altano.app.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.List;

import org.altano.app.ApiResponse.ResourcesResponse;
import org.altano.app.AppController;
import org.altano.app.R;
import org.altano.app.activities.EmergencyActivity;
import org.altano.app.activities.ResourcesDetailActivity;
import org.altano.app.activities.SettingsActivity;
import org.altano.app.adapters.ResourcesAdapter;
import org.altano.app.enums.ResourceType;
import org.altano.app.models.Resources;
import org.altano.app.utils.AnalyticsManager;
import org.altano.app.utils.StatusCode;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResourcesFragment extends Fragment implements ResourcesAdapter.ClickListener, View.OnClickListener {

    /**
     * Backing list shared with the adapter; each successful load clears and refills it in place,
     * so the adapter keeps the same reference.
     */
    private final List<Resources> resourcesList = new ArrayList<>();
    private final String TAG = ResourcesFragment.class.getSimpleName();
    private TextView tvRecordNotFound;
    private Dialog progressBar;
    private RecyclerView recyclerView;
    private ResourcesAdapter mAdapter;
    /**
     * Makes visibility trigger only one automatic load, counted once a request is sent.
     */
    private boolean isFirstTime = true;
    private ImageView ivSetting, ivEmergencyCall;
    /**
     * Id of a resource to open once the next load succeeds; a non-null value makes both load
     * triggers fire regardless of the first-time flag, but only a non-empty value leads to a jump.
     */
    public String idOfResourceToGoTo = null;

    public ResourcesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading dialog is created once per fragment instance and reused by every request,
        // which shows it and then dismisses it in both callbacks.
        progressBar = Util.loadingDialog(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_resources, container, false);

        initializeToolbar(view);
        initialize(view);
        initializeClickListeners(view);
        // A pager may mark the tab visible before its view exists; the load then starts here.
        if (getUserVisibleHint() && isFirstTime || idOfResourceToGoTo != null) {
            hitResourcesRequest();
        }

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // && binds tighter than ||, so this reads (visible && first time) || pending id. A pending
        // id starts a request even when the hint is false. Before the view exists, onCreateView
        // loads instead.
        if (getView() != null && (isVisibleToUser && isFirstTime || idOfResourceToGoTo != null)) {
            hitResourcesRequest();
        }
    }

    private void initialize(View view) {
        recyclerView = view.findViewById(R.id.rvResources);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter gets this fragment as its click listener, so row taps arrive in
        // onItemClicked and onItemLongClicked with the row's position.
        mAdapter = new ResourcesAdapter(resourcesList, getContext(), this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.scrollToPosition(0);
        tvRecordNotFound = view.findViewById(R.id.tv_record_not_found);
    }

    private void initializeToolbar(View view) {
        TextView tvToolbarTitle = view.findViewById(R.id.tvToolbarTitle);
        tvToolbarTitle.setText(getString(R.string.title_resources_tab));
        tvToolbarTitle.setVisibility(View.VISIBLE);
        ivSetting = view.findViewById(R.id.ivToolbarMenu);
        ivSetting.setVisibility(View.VISIBLE);
        ivEmergencyCall = view.findViewById(R.id.ivToolbarFilter);
        ivEmergencyCall.setVisibility(View.VISIBLE);
    }

    private void initializeClickListeners(View view) {
        ivEmergencyCall.setOnClickListener(this);
        ivSetting.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == ivSetting) {
            goToSettings();
        }
        if (view == ivEmergencyCall) {
            Intent intent = new Intent(getContext(), EmergencyActivity.class);
            startActivity(intent);
        }
    }

    private void goToSettings() {
        Intent intent = new Intent(getContext(), SettingsActivity.class);
        startActivity(intent);
    }

    private void hitResourcesRequest() {
        // When offline, the method returns before isFirstTime is cleared, so the next time the tab
        // becomes visible another load is attempted.
        if (!Util.isConnectingToInternet(getActivity())) {
            Util.showToastMsg(getActivity(), "Please make sure your device is connected with internet.");
            return;
        }
        // Cleared only once a request is about to be sent, so later visibility changes do not
        // reload unless an id is pending.
        isFirstTime = false;

        progressBar.show();

        String token = Utilities.getInstance(getActivity()).getStringPreferences("userAccessToken");

        AppController.getApiService().getResourcesResponse(token).enqueue(new Callback<ResourcesResponse>() {
            @Override
            public void onResponse(Call<ResourcesResponse> call, Response<ResourcesResponse> response) {
                progressBar.dismiss();
                // A 401 shows an unauthorized toast and returns before the body is read, leaving
                // the current list untouched.
                if (response.code() == 401) {
                    Util.showToastMsg(FacebookSdk.getApplicationContext(), FacebookSdk.getApplicationContext().getString(R.string.error_unauthorized));
                    return;
                }
                // A null body, or any other exception while handling the response, falls to the
                // catch below and shows a generic error toast; response codes other than the two
                // handled leave the screen unchanged.
                try {
                    List<Resources> newResources;
                    switch (response.body().getResponseCode()) {
                        case StatusCode.SUCCESS:
                            newResources = response.body().getResources();
                            if (newResources != null) {
                                resourcesList.clear();
                                resourcesList.addAll(newResources);
                                mAdapter.notifyDataSetChanged();
                                tvRecordNotFound.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);

                                if (idOfResourceToGoTo != null && !idOfResourceToGoTo.isEmpty()){
                                    int positionOfResourceToShow = 0;
                                    // Linear search by exact id match; if no resource matches, the
                                    // position stays 0 and the first resource is opened.
                                    for (int i = 0; i < resourcesList.size(); i++){
                                        Resources resource = resourcesList.get(i);
                                        if (resource.getId().equals(idOfResourceToGoTo)){
                                            positionOfResourceToShow = i;
                                            break;
                                        }
                                    }
                                    onItemClicked(positionOfResourceToShow);
                                    // Cleared after the jump so the next load or visibility change
                                    // does not open the detail screen again.
                                    idOfResourceToGoTo = null;
                                }
                            } else {
                                Util.showToastMsg(getContext(), getString(R.string.no_resources_found));
                            }
                            break;
                        case StatusCode.RECORD_NOT_FOUND:
                            tvRecordNotFound.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            break;
                    }

                } catch (Exception e) {
                    Util.showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong");
                }

            }

            @Override
            public void onFailure(Call<ResourcesResponse> call, Throwable t) {
                progressBar.dismiss();
                Util.showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong, server not responding");
            }

        });
    }

    @Override
    public void onItemClicked(int position) {
        // The position indexes resourcesList, the list the adapter displays, so it must be valid
        // for the current contents.
        Resources resources = resourcesList.get(position);

        // The open is logged to analytics by title before the detail screen starts.
        AnalyticsManager.sharedInstance.logOpenedResource(resources.getTitle());

        String title = resources.getTitle();
        String description = resources.getDescription();
        String image = resources.getImage();
        String id = resources.getId();

        Bundle mBundle = new Bundle();
        mBundle.putString("resource_title", title);
        mBundle.putString("resource_description", description);
        mBundle.putString("resource_image", image);
        mBundle.putString("resource_id", id);
        // Besides the resource's own fields, the detail screen receives the tab's title under
        // resource_activity_title and the RESOURCE type as an int.
        mBundle.putString("resource_activity_title", getResources().getString(R.string.title_resources_tab));
        mBundle.putInt("resource_type", ResourceType.RESOURCE.toInt());

        Intent intent = new Intent(getContext(), ResourcesDetailActivity.class);
        intent.putExtras(mBundle);
        startActivity(intent);
    }

    @Override
    public void onItemLongClicked(int position) {
        // Long presses only show a toast with the row's position.
        Util.showToastMsg(getActivity(), "Clicked " + position);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the pending id here means a jump requested before leaving the screen is not
        // carried out when the user returns.
        idOfResourceToGoTo = null;
    }
}
