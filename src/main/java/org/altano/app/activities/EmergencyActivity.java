/*
 * Emergency screen with call buttons. The emergency and veterans buttons log an analytics event
 * and start a call flow, while the national button only shows a toast. On Android M and later, the
 * flow first checks CALL_PHONE. It asks for the permission, shows a settings dialog when the
 * permission is disabled, or goes straight on when it is granted. The flow ends in a confirmation
 * dialog whose yes button places the call with ACTION_CALL.
 */
package org.altano.app.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.altano.app.R;
import org.altano.app.fragments.AppSettingsDialogFragment;
import org.altano.app.utils.AnalyticsManager;
import org.altano.app.utils.PermissionUtil;
import org.altano.app.utils.Util;

public class EmergencyActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code that ties the CALL_PHONE request to its answer in onRequestPermissionsResult.
     */
    private final static Integer CALL = 2;
    private ImageView ivBack;
    private Button btnCall911;
    private Button btnCallVeteran;
    private Button btnCallNational;
    /**
     * The number whose call waits for the CALL_PHONE permission answer.
     */
    private String pendingPhoneNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_emergency);
        initializeToolbar();
        initialize();
        initializeClickListeners();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void initializeToolbar() {
        TextView tvTitle = findViewById(R.id.tvToolbarTitle);
        tvTitle.setText(getString(R.string.title_emergency));
        tvTitle.setVisibility(View.VISIBLE);
        ivBack = findViewById(R.id.ivToolbarBack);
        ivBack.setVisibility(View.VISIBLE);
    }

    private void initialize() {
        btnCall911 = findViewById(R.id.btnCall911);
        btnCallVeteran = findViewById(R.id.btnVeteranCrisis);
        btnCallNational = findViewById(R.id.btnNational);
    }

    private void initializeClickListeners() {
        ivBack.setOnClickListener(this);
        btnCall911.setOnClickListener(this);
        btnCallVeteran.setOnClickListener(this);
        btnCallNational.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Checked with separate ifs, so execution continues after finish(). The later checks just
        // don't match the back view.
        if (view == ivBack) finish();
        if (view == btnCall911) {
            AnalyticsManager.sharedInstance.logUserDialed911();
            // The number is passed as a string, and showOkDialog compares it exactly to choose the
            // dialog text.
            startCall("911");
        }
        if (view == btnCallVeteran) {
            AnalyticsManager.sharedInstance.logUserDialedVeteransCrisisLine();
            startCall("+1-800-273-8255");
        }
        if (view == btnCallNational) {
            Util.showToastMsg(getApplicationContext(), "National Crisis Hotline");
        }
    }

    private void showOkDialog(final String phoneNum) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EmergencyActivity.this);
        final View dialogView = LayoutInflater.from(EmergencyActivity.this).inflate(R.layout.dialog_call, null);
        TextView tvYes = dialogView.findViewById(R.id.tv_yes);
        TextView tvLater = dialogView.findViewById(R.id.tv_no);
        TextView heading = dialogView.findViewById(R.id.heading1);
        TextView tvDetail = dialogView.findViewById(R.id.tv_detail);
        // Heading and detail are picked by exact match. Any other number keeps the layout's own
        // text.
        if (phoneNum.equals("911")) {
            heading.setText(getString(R.string.valCallHeading911));
            tvDetail.setText(getString(R.string.valCallDetail911));
        } else if (phoneNum.equals("+1-800-273-8255")) {
            heading.setText(getString(R.string.valCallHeadingVeteran));
            tvDetail.setText(getString(R.string.valCallDetailVeteran));
        }
        alertDialogBuilder.setView(dialogView);
        AlertDialog dialog = alertDialogBuilder.create();

        // Once not cancelable, the shown dialog ignores Back and outside taps, so it closes only
        // through its yes or later button.
        dialog.show();
        dialog.setCancelable(false);
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        tvYes.setOnClickListener(v -> {
            Intent intentComm = new Intent(Intent.ACTION_CALL);
            // NEW_TASK is required because the call is started from the application context rather
            // than from this activity.
            intentComm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentComm.setData(Uri.parse("tel:" + phoneNum));
            try {
                getApplicationContext().startActivity(intentComm);
            } catch (Exception e) {
                Util.showToastMsg(getApplicationContext(), getString(R.string.dialing_not_available));
            }
            dialog.dismiss();

        });

        tvLater.setOnClickListener(v -> dialog.dismiss());
    }

    private void startCall(final String phoneNum) {
        // Below M, CALL_PHONE is granted at install time, so the dialog opens without a runtime
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showOkDialog(phoneNum);
        } else {
            PermissionUtil.checkPermission(this, new PermissionUtil.PermissionAskListener() {
                @Override
                public void onPermissionAsk() {
                    // Saved before the request so the result callback knows which number asked.
                    pendingPhoneNum = phoneNum;
                    ActivityCompat.requestPermissions(EmergencyActivity.this, new String[]{Manifest.permission.CALL_PHONE}, CALL);
                }

                @Override
                public void onPermissionPreviouslyDenied() {
                    // A previously denied permission is simply requested again, with no
                    // explanation shown first.
                    onPermissionAsk();
                }

                @Override
                public void onPermissionDisabled() {
                    // When the permission can no longer be requested, the settings dialog is shown
                    // with Title and Message arguments, and no call dialog follows.
                    AppSettingsDialogFragment appSettingsDialogFragment = new AppSettingsDialogFragment();

                    Bundle b = new Bundle();
                    b.putString("Title", "Call Permission Required");
                    b.putString("Message", "You have disabled phone/call permission, please enable that in permission setting");
                    appSettingsDialogFragment.setArguments(b);
                    appSettingsDialogFragment.show(EmergencyActivity.this.getFragmentManager(), "tag");
                }

                @Override
                public void onPermissionGranted() {
                    showOkDialog(phoneNum);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted request goes on to the confirmation dialog of the number that asked for it
        // (none after the screen was made anew while the request was open).
        if (requestCode == CALL && pendingPhoneNum != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showOkDialog(pendingPhoneNum);
        }
    }
}
