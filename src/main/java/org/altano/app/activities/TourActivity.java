/*
 * Shows a paged tour fetched from the server. onCreate builds the layout and toolbar, shows a
 * loading dialog and requests the tour list with the stored access token. On a successful response
 * the tours are appended to tourList, the total-page label is set from the list size, and a pager
 * adapter over that list is attached. The page-change listener keeps the current-page label in
 * step with the pager. Every exit from the request path dismisses the loading dialog, and the
 * toolbar back icon finishes the activity.
 */
package org.altano.app.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.altano.app.ApiResponse.TourResponse;
import org.altano.app.AppController;
import org.altano.app.R;
import org.altano.app.adapters.TourPagerAdapter;
import org.altano.app.models.Tour;
import org.altano.app.utils.StatusCode;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TourActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private Dialog progressBar;
    private TourPagerAdapter mAdapter;
    /**
     * Starts at 3 but is replaced by tourList.size() before it is given to the adapter, so the
     * initial value is never shown.
     */
    private int mNumOfPages = 3;

    private ViewPager viewPager;
    private TextView tvTotalPages, tvCurrentPage;
    /**
     * Only ever appended to: each successful response adds its tours to whatever the list already
     * holds.
     */
    private final List<Tour> tourList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stable plus fullscreen layout lets the content draw behind the status bar while keeping
        // the layout insets from changing as system bars show or hide.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        setContentView(R.layout.activity_tour);

        setDefaultToolbar();
        setToolbarTitle(getString(R.string.title_tour));
        showBackButton();

        initialize();

        progressBar = Util.loadingDialog(this);
        // Shown before the request starts; the offline return, onResponse and onFailure dismiss it.
        progressBar.show();
        hitTourRequest();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump lets its interceptors act on views inflated by
        // this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void initialize() {

        viewPager = (ViewPager) findViewById(R.id.pager);
        tvTotalPages = (TextView) findViewById(R.id.tv_total_pages);
        tvCurrentPage = (TextView) findViewById(R.id.tv_current_page);
        // The label is 1-based and starts at "1" because onPageSelected does not fire for the
        // first page shown.
        tvCurrentPage.setText("1");

        // ivToolbarBack is not declared here, so it comes from BaseActivity; onClick compares the
        // clicked view against this same reference.
        ivToolbarBack.setOnClickListener(this);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == ivToolbarBack) {
            finish();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The pager position is 0-based, so position 2 shows "3", read together with the "/N"
        // total label.
        tvCurrentPage.setText(String.valueOf(position + 1));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void hitTourRequest() {
        // No request is made offline, so no callback will run and the dialog has to be dismissed
        // here.
        if (!Util.isConnectingToInternet(this)) {
            progressBar.dismiss();
            Util.showToastMsg(this, "Please make sure your device is connected with internet.");
            return;
        }

        String userAccessToken = Utilities.getInstance(this).getStringPreferences("userAccessToken");
        Call<TourResponse> call = AppController.getApiService().getTourResponse(userAccessToken);
        call.enqueue(new Callback<TourResponse>() {
            @Override
            public void onResponse(Call<TourResponse> call, Response<TourResponse> response) {
                progressBar.dismiss();

                // A 401 is handled before touching the body, since Retrofit leaves body() null for
                // non-2xx responses.
                if (response.code() == 401) {
                    Util.showToastMsg(getApplicationContext(), getString(R.string.error_unauthorized));
                    return;
                }

                // A null body makes the calls below throw, and the exception lands in this catch
                // as the generic message.
                try {
                    if (response.body().getResponseCode() == StatusCode.SUCCESS) {
                        List<Tour> tours = response.body().getTourList();
                        if (tours != null) {
                            tourList.addAll(tours);
                            try {
                                // For example, five tours give mNumOfPages 5 and a total label of
                                // "/5".
                                mNumOfPages = tourList.size();
                                tvTotalPages.setText("/" + String.valueOf(mNumOfPages));
                                mAdapter = new TourPagerAdapter(getSupportFragmentManager(), tourList, mNumOfPages);
                                viewPager.setAdapter(mAdapter);
                            } catch (Exception e) {
                                Log.e("Error", e.toString());
                            }
                        } else {
                            Util.showToastMsg(getApplicationContext(), " Tour Pages Not Found");
                        }
                    } else {
                        // A non-success response code is shown to the user as the bare number.
                        Util.showToastMsg(getApplicationContext(), "" + response.body().getResponseCode());
                    }
                } catch (Exception e) {
                    Util.showToastMsg(getApplicationContext(), "Something went wrong");
                }

            }

            @Override
            public void onFailure(Call<TourResponse> call, Throwable t) {
                // Called for network errors or an unreadable response; no pages are set, so the
                // pager stays without an adapter.
                progressBar.dismiss();
                Util.showToastMsg(getApplicationContext(), "Something went wrong, server not responding");
            }
        });
    }
}
