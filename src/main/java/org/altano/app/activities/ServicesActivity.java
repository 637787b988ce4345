/*
 * Shows the option list for one filter category, chosen by the "List" extra, and titles the screen
 * with the "Title" extra. Filter data is read first from the SnappyDB cache so the list can appear
 * at once. A network request then runs either way to refresh the cache. The server's answer fills
 * the visible list only when nothing was cached. Both the Done text and the back arrow close the
 * screen through goBack.
 */
package org.altano.app.activities;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.snappydb.DB;
import com.snappydb.SnappydbException;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.altano.app.ApiResponse.FiltersResponse;
import org.altano.app.AppController;
import org.altano.app.R;
import org.altano.app.adapters.ServicesAdapter;
import org.altano.app.models.Filters;
import org.altano.app.utils.StatusCode;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServicesActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Non-null once the list has been filled, whether from the cache or from the server, and it
     * blocks a second fill.
     */
    private Filters data;
    private ImageView ivback;
    private TextView tvApply;
    /**
     * val selects which Filters category setList reads; mTitle is both the toolbar title and an
     * adapter argument.
     */
    private String val, mTitle;
    private final List<String> listServices = new ArrayList<>();
    private ServicesAdapter servicesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            val = bundle.getString("List");
            mTitle = bundle.getString("Title");
            // Cached data fills the list before the adapter exists, so the adapter starts with
            // those entries.
            data = getFiltersData();
            if (data != null) {
                setList(data);
                // Requested even with a cache hit, so the stored copy stays current for the next
                // visit.
                hitFiltersRequest();
            } else {
                hitFiltersRequest();
            }
        }
        initializeToolbar();
        initializeClickListeners();
        RecyclerView recyclerView = findViewById(R.id.rvServices);
        servicesAdapter = new ServicesAdapter(listServices, mTitle);
        recyclerView.setAdapter(servicesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void initializeClickListeners() {
        tvApply.setOnClickListener(this);
        ivback.setOnClickListener(this);
    }

    private void initializeToolbar() {
        TextView tvtitle = findViewById(R.id.tvToolbarTitle);
        tvtitle.setText(mTitle);
        tvtitle.setVisibility(View.VISIBLE);
        ivback = findViewById(R.id.ivToolbarBack);
        ivback.setVisibility(View.VISIBLE);
        tvApply = findViewById(R.id.tvToolbarRightText);
        tvApply.setVisibility(View.VISIBLE);
        // The toolbar's right-hand text view becomes the Done button that onClick watches.
        tvApply.setText(R.string.done_value);
    }

    private void hitFiltersRequest() {
        if (!Util.isConnectingToInternet(this)) {
            Util.showToastMsg(this, "Please make sure your device is connected with internet.");
            return;
        }
        Call<FiltersResponse> call = AppController.getApiService().getFiltersResponse(Utilities.getInstance(this).getStringPreferences("userAccessToken"));
        call.enqueue(new Callback<FiltersResponse>() {
            @Override
            public void onResponse(@NonNull Call<FiltersResponse> call, @NonNull Response<FiltersResponse> response) {
                // A 401 is handled before the body is read and shows the unauthorized message.
                if (response.code() == 401) {
                    Util.showToastMsg(getApplicationContext(), getString(R.string.error_unauthorized));
                    return;
                }
                try {
                    // A null body throws here and ends in the generic catch below.
                    if (response.body().getResponseCode() == StatusCode.SUCCESS) {
                        // Every successful response overwrites the cache, even when the list on
                        // screen stays unchanged.
                        setFiltersData(response.body().getFilters());
                        // setList appends, so filling again after a cache hit would duplicate
                        // every option; only the no-cache case updates the screen.
                        if (data == null) {
                            data = response.body().getFilters();
                            setList(data);
                            servicesAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Util.showToastMsg(getApplicationContext(), response.body().getMessage());
                    }
                } catch (Exception e) {
                    Util.showToastMsg(getApplicationContext(), "Something went wrong");
                }
            }

            @Override
            public void onFailure(@NonNull Call<FiltersResponse> call, @NonNull Throwable t) {
                Util.showToastMsg(getApplicationContext(), "Something went wrong, server not responding");

            }
        });
    }

    /**
     * Appends the one category whose name matches val, ignoring case. "ROLE" and "Distance" are
     * fixed strings, and the rest match string resources. If nothing matches, the list stays
     * empty.
     */
    private void setList(Filters data) {
        if (val.equalsIgnoreCase("ROLE"))
            listServices.addAll(data.getUserRoles());
        else if (val.equalsIgnoreCase(getString(R.string.profile_category_member_type)))
            listServices.addAll(data.getMemberTypes());
        else if (val.equalsIgnoreCase(getString(R.string.profile_category_service)))
            listServices.addAll(data.getServices());
        else if (val.equalsIgnoreCase(getString(R.string.profile_category_veteran_campaigns)))
            listServices.addAll(data.getVeterans());
        else if (val.equalsIgnoreCase(getString(R.string.profile_category_component)))
            listServices.addAll(data.getComponents());
        else if (val.equalsIgnoreCase(getString(R.string.profile_category_mos)))
            listServices.addAll(data.getMOS());
        else if (val.equalsIgnoreCase("Distance"))
            listServices.addAll(data.getDistance());
        else if (val.equalsIgnoreCase(getString(R.string.profile_category_gender)))
            listServices.addAll(data.getGender());
        else if (val.equalsIgnoreCase(getString(R.string.profile_category_age)))
            listServices.addAll(data.getAgeRange());
        else if (val.equalsIgnoreCase(getString(R.string.profile_category_academy)))
            listServices.addAll(data.getAcademies());
        else if (val.equalsIgnoreCase(getString(R.string.profile_category_graduating_class)))
            listServices.addAll(data.getGraduatingClasses());
        else if (val.equalsIgnoreCase(getString(R.string.profile_category_rotc_program)))
            listServices.addAll(data.getRotcPrograms());

    }

    /**
     * Stores the whole Filters object under "filtersData". A write error is only printed, and the
     * screen goes on.
     */
    private void setFiltersData(Filters data) {
        DB snappyDB = AppController.getSnappyInstance();
        try {
            snappyDB.put("filtersData", data);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    private Filters getFiltersData() {
        DB snappyDB = AppController.getSnappyInstance();
        Filters data;
        try {
            // A failed read, such as a missing key, throws, and null is returned below, so
            // onCreate relies on the network request.
            data = snappyDB.getObject("filtersData", Filters.class);
            return data;
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void onClick(View v) {
        // Done and back do the same thing here; both only leave the screen.
        if (v == tvApply)
            goBack();
        if (v == ivback)
            goBack();
    }

    private void goBack() {
        // Pops every entry of the framework fragment back stack if there are any; otherwise it
        // falls through to the default back behavior, which finishes the activity.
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
}
