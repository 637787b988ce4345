/*
 * Lets the user pick one value for a profile field and returns it to the calling activity. The
 * caller passes the category ("List"), a title, the current value and a position as extras.
 * Options come from Filters cached in SnappyDB under "filtersData" and are shown at once when
 * cached. A network request then refreshes the cache, and it fills the list only when nothing was
 * cached. Adapter clicks record selectedIndex. Done returns the category, the picked value and the
 * caller's position with RESULT_OK. Back, the back key, or Done with no options or no pick return
 * RESULT_CANCELED.
 */
package org.altano.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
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
import org.altano.app.adapters.UpdateProfileFilterAdapter;
import org.altano.app.models.Filters;
import org.altano.app.utils.StatusCode;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateProfileFilters extends AppCompatActivity implements
        UpdateProfileFilterAdapter.ClickListener, View.OnClickListener {


    /**
     * The options shown in the list. setList only appends and nothing clears it, so it must be
     * filled once per screen; the response handler's data == null check keeps it from filling
     * twice.
     */
    private final List<String> itemFilters = new ArrayList<>();
    private UpdateProfileFilterAdapter updateProfileFilterAdapter;
    private TextView tvDone;
    private ImageView ivBack;
    /**
     * val is the category key from the "List" extra. setList matches it case-insensitively, and
     * setOkResult returns it unchanged as "type".
     */
    private String val, mTitle;

    /**
     * The caller's current value, handed to the adapter when it is built.
     */
    private String mSelectedValue;

    // Index of the item picked in the list, -1 while nothing is picked
    private int selectedIndex = -1;

    // Position handed in by the caller, returned unchanged with the result
    private int previousSelectedPosition = 0;

    /**
     * Filters read from the cache in onCreate. Null means nothing was cached, which lets the
     * network response fill the list instead.
     */
    private Filters data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception during setup is only logged, and initialize below still runs so the list
        // is built.
        try {
            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                val = bundle.getString("List");
                mTitle = bundle.getString("Title");
                mSelectedValue = bundle.getString("selected_value");
                // getInt yields 0 when the caller passed no position.
                previousSelectedPosition = bundle.getInt("selected_position");
            }

            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            setContentView(R.layout.activity_services);

            initializeToolbar();

            // The cached copy is read first so the options appear without waiting for the network.
            data = getFiltersData();
            if (data != null) {
                setAdaptersValues(data);
            }
            // The request runs even when cached data was shown, so the stored filters are
            // refreshed for the next visit.
            hitFiltersRequest();

        } catch (Exception e) {
            Log.e("error", e.toString());
        }
        // Runs after setList, so the adapter is created once itemFilters already holds any cached
        // options.
        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void initialize() {
        RecyclerView rvServices = (RecyclerView) findViewById(R.id.rvServices);
        updateProfileFilterAdapter = new UpdateProfileFilterAdapter(this, val, itemFilters, mSelectedValue, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        // The divider orientation is read from mLayoutManager (vertical by default); a separate
        // new LinearLayoutManager is what the RecyclerView actually uses.
        rvServices.addItemDecoration(new DividerItemDecoration(rvServices.getContext(), mLayoutManager.getOrientation()));
        rvServices.setAdapter(updateProfileFilterAdapter);
        rvServices.setLayoutManager(new LinearLayoutManager(this));
    }

    private void initializeToolbar() {
        TextView tvTitle = (TextView) findViewById(R.id.tvToolbarTitle);
        tvDone = (TextView) findViewById(R.id.tvToolbarRightText);
        ivBack = (ImageView) findViewById(R.id.ivToolbarBack);

        tvTitle.setText(mTitle);
        tvDone.setText(R.string.done_value);
        tvTitle.setVisibility(View.VISIBLE);
        tvDone.setVisibility(View.VISIBLE);
        ivBack.setVisibility(View.VISIBLE);

        tvDone.setOnClickListener(this);
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The two checks are independent ifs; a click matches at most one of the two views.
        if (v == ivBack) {
            setCanceledResult();
        }
        if (v == tvDone) {

            // With no options loaded (offline and no cache, for example) there is nothing to
            // return, so Done acts like cancel.
            if (itemFilters.isEmpty()) {
                setCanceledResult();
                return;
            }

            // -1 is the nothing-picked sentinel; returning it would make itemFilters.get fail.
            if (selectedIndex == -1) {
                setCanceledResult();
                return;
            }
            setOkResult();
        }
    }

    @Override
    public void onItemClicked(int position) {
        // Stores the adapter position directly; tapping the third row sets 2, and setOkResult then
        // returns itemFilters.get(2).
        selectedIndex = position;
    }

    @Override
    public void onItemLongClicked(int position) {

    }

    private void setAdaptersValues(Filters filtersData) {
        setList(filtersData);
    }

    private void setList(Filters filtersData) {
        // Used only by the age branch; every other branch copies a list from filtersData.
        List<String> tempList = new ArrayList<>();

        // The chain compares val against string resources (and the literal "Distance"); the first
        // match wins. A val that matches none leaves the list empty, so Done then cancels.
        if (val.equalsIgnoreCase(getString(R.string.profile_category_service))) {
            List<String> temp = filtersData.getServices();
            itemFilters.addAll(temp);
        } else if (val.equalsIgnoreCase(getString(R.string.profile_category_veteran_campaigns))) {
            List<String> temp = filtersData.getVeterans();
            itemFilters.addAll(temp);
        } else if (val.equalsIgnoreCase(getString(R.string.profile_category_component))) {
            List<String> temp = filtersData.getComponents();
            itemFilters.addAll(temp);
        } else if (val.equalsIgnoreCase(getString(R.string.profile_category_mos))) {
            List<String> temp = filtersData.getMOS();
            itemFilters.addAll(temp);
        } else if (val.equalsIgnoreCase("Distance")) {
            List<String> temp = filtersData.getDistance();
            itemFilters.addAll(temp);
        } else if (val.equalsIgnoreCase(getString(R.string.profile_category_gender))) {
            List<String> temp = filtersData.getGender();
            itemFilters.addAll(temp);
        } else if (val.equalsIgnoreCase(getString(R.string.profile_category_service_member_background))) {
            List<String> temp = filtersData.getServiceMember();
            itemFilters.addAll(temp);
        } else if (val.equalsIgnoreCase(getString(R.string.profile_category_specialties))) {
            List<String> temp = filtersData.getSpecialties();
            itemFilters.addAll(temp);
        } else if (val.equalsIgnoreCase(getString(R.string.profile_category_zip_code))) {
            List<String> temp = filtersData.getZip();
            itemFilters.addAll(temp);
        } else if (val.equalsIgnoreCase(getString(R.string.profile_category_state))) {
            List<String> temp = filtersData.getState();
            itemFilters.addAll(temp);
        } else if (val.equalsIgnoreCase(getString(R.string.profile_category_city))) {
            List<String> temp = filtersData.getCity();
            itemFilters.addAll(temp);
        } else if (val.equalsIgnoreCase(getString(R.string.profile_category_age))) {
            // Ages are generated locally from 18 to 100 inclusive, 83 entries, whatever
            // filtersData holds.
            for (int i = 18; i <= 100; i++) {
                tempList.add(i + "");
            }
            itemFilters.addAll(tempList);
        } else if (val.equalsIgnoreCase(getString(R.string.profile_category_member_type))) {
            List<String> temp = filtersData.getMemberTypes();
            itemFilters.addAll(temp);
        } else if (val.equalsIgnoreCase(getString(R.string.profile_category_academy))) {
            List<String> temp = filtersData.getAcademies();
            itemFilters.addAll(temp);
        } else if (val.equalsIgnoreCase(getString(R.string.profile_category_graduating_class))) {
            List<String> temp = filtersData.getGraduatingClasses();
            itemFilters.addAll(temp);
        } else if (val.equalsIgnoreCase(getString(R.string.profile_category_rotc_program))) {
            List<String> temp = filtersData.getRotcPrograms();
            itemFilters.addAll(temp);
        }
    }

    private void setFiltersData(Filters filtersData) {
        DB snappyInstance = AppController.getSnappyInstance();
        try {
            // Stored under the same key that getFiltersData reads, and each successful response
            // replaces the previous entry.
            snappyInstance.put("filtersData", filtersData);
        } catch (SnappydbException e) {
            // A failed write is only printed; the list on screen is unaffected.
            e.printStackTrace();
        }
    }

    private void hitFiltersRequest() {
        // Offline, only a toast is shown; any cached options already listed stay usable.
        if (!Util.isConnectingToInternet(this)) {
            Util.showToastMsg(this, "Please make sure your device is connected with internet.");
            return;
        }

        String userAccessToken = Utilities.getInstance(this).getStringPreferences("userAccessToken");
        Call<FiltersResponse> call = AppController.getApiService().getFiltersResponse(userAccessToken);
        call.enqueue(new Callback<FiltersResponse>() {
            @Override
            public void onResponse(Call<FiltersResponse> call, Response<FiltersResponse> response) {
                // Checked before the body is used, because Retrofit leaves body() null for non-2xx
                // responses.
                if (response.code() == 401) {
                    Util.showToastMsg(getApplicationContext(), getString(R.string.error_unauthorized));
                    return;
                }

                try {
                    if (response.body().getResponseCode() == StatusCode.SUCCESS) {
                        // The cache is refreshed on every success, even when the screen already
                        // shows cached data.
                        setFiltersData(response.body().getFilters());
                        // Only fills when no cache was shown, because setList appends and would
                        // otherwise add every option twice.
                        if (data == null) {
                            data = response.body().getFilters();
                            setList(data);
                            // The list was changed after the adapter was built, so it has to be
                            // told to redraw.
                            updateProfileFilterAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // On a non-success code the server's own message is shown.
                        Util.showToastMsg(getApplicationContext(), response.body().getMessage());
                    }
                } catch (Exception e) {
                    // Reached when the body is null or a getter throws.
                    Util.showToastMsg(getApplicationContext(), "Something went wrong");
                }

            }

            @Override
            public void onFailure(Call<FiltersResponse> call, Throwable t) {
                Util.showToastMsg(getApplicationContext(), "Something went wrong, server not responding");
            }
        });
    }

    private Filters getFiltersData() {
        Filters filtersData = null;
        DB snappyInstance = AppController.getSnappyInstance();
        try {
            // Any SnappydbException leaves the result null, which onCreate treats as no cache.
            filtersData = snappyInstance.getObject("filtersData", Filters.class);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return filtersData;
    }

    private void setCanceledResult() {
        Intent intent = new Intent();
        // The intent carries no extras; the caller only gets the cancel code.
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    private void setOkResult() {
        Intent intent = new Intent();
        // "type" lets the caller tell which category the value belongs to.
        intent.putExtra("type", val);
        intent.putExtra("value", itemFilters.get(selectedIndex));
        // The position the caller handed in is echoed back so it can place the value where the
        // pick started.
        intent.putExtra("position", previousSelectedPosition);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back key handling is routed through the same cancel path as the toolbar back icon, so
        // the caller always gets RESULT_CANCELED.
        setCanceledResult();
    }
}
