/*
 * Shows one resource or activity item, with its title, an HTML description with tappable links and
 * an image, all taken from intent extras. It also reports to the server that the user viewed it.
 * onCreate reads the extras and fills the views, then posts the view event chosen by the
 * ResourceType ordinal. The toolbar back arrow and the system back key both go through goBack.
 */
package org.altano.app.activities;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.altano.app.AppController;
import org.altano.app.R;
import org.altano.app.enums.ResourceType;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResourcesDetailActivity extends AppCompatActivity implements View.OnClickListener {

    private String rTitle, rDescription, rImage, mTitle;
    private ImageView ivBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_resources_detail);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            rTitle = bundle.getString("resource_title");
            rDescription = bundle.getString("resource_description");
            rImage = bundle.getString("resource_image");
            mTitle = bundle.getString("resource_activity_title");
            // Runs only when extras exist, because it reads the fields set just above.
            initialize();
            int resourceTypeOrdinal = bundle.getInt("resource_type");
            // The extra must hold a valid ResourceType ordinal. Bundle.getInt returns 0 when the
            // key is absent, which selects the first constant.
            ResourceType type = ResourceType.values()[resourceTypeOrdinal];
            String id = bundle.getString("resource_id");
            // Fire-and-forget report; the screen does not wait for it or react to its outcome.
            logUserViewed(type, id);
        } else {
            Util.showToastMsg(this, "Detail Not Found");
        }
        initializeToolbar();
        // Must follow initializeToolbar(), which assigns ivBack.
        initializeClickListeners();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @SuppressWarnings({"deprecation", "ConstantConditions"})
    private void initialize() {
        TextView tvTitle = findViewById(R.id.tvResourceTitle);
        tvTitle.setText(rTitle);
        TextView tvDescription = findViewById(R.id.tvResourceDescription);
        // From API 24 the flags overload is used; FROM_HTML_MODE_LEGACY keeps block elements
        // separated like the older single-argument call does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvDescription.setText(Html.fromHtml(rDescription, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvDescription.setText(Html.fromHtml(rDescription));
        }
        // Without LinkMovementMethod, links in the parsed HTML would render but not respond to
        // taps.
        tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
        ImageView imageView = findViewById(R.id.ivResourceImage);
        try {
            // DiskCacheStrategy.ALL caches both the source and the decoded image. The placeholder
            // shows while loading or if loading fails.
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.rectangle_img);
            Glide.with(this).load(rImage).apply(options).into(imageView);
        } catch (Exception e) {
            // A Glide setup failure only logs, so the text content still displays.
            Log.e("error", e.toString());
        }
    }

    private void initializeToolbar() {
        TextView tvTitle = findViewById(R.id.tvToolbarTitle);
        tvTitle.setText(mTitle);
        tvTitle.setVisibility(View.VISIBLE);
        ivBack = findViewById(R.id.ivToolbarBack);
        ivBack.setVisibility(View.VISIBLE);
    }

    private void initializeClickListeners() {
        ivBack.setOnClickListener(this);
    }

    /**
     * Picks the endpoint matching the resource type and sends the user's access token with the
     * item id.
     */
    private void logUserViewed(ResourceType type, String id) {
        String userAccessToken = Utilities.getInstance(this).getStringPreferences("userAccessToken");
        Call<Void> responseCall;
        switch (type) {
            case RESOURCE:
                responseCall = AppController.getApiService().postUserViewedResource(userAccessToken, id);
                break;
            case ACTIVITY:
                responseCall = AppController.getApiService().postUserViewedActivity(userAccessToken, id);
                break;
            default:
                responseCall = null;
                break;
        }
        // Both callbacks are empty, so the response and any failure are ignored.
        responseCall.enqueue(new Callback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // Nothing to do
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Nothing to do
            }
        });
    }

    private void goBack() {
        // Uses the framework FragmentManager. popBackStack with null and INCLUSIVE pops every
        // entry, so one press clears all fragments before a later press closes the activity.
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
    public void onClick(View v) {
        if (v == ivBack) {
            goBack();
        }
    }

}
