/*
 * Introduces the ambassador program with a toolbar title, a back arrow that closes the screen, and
 * a button that opens AmbassadorVerificationActivity. The button passes the UserBecomeAmbassador
 * string under the "user" key, then finishes this screen, so going back from verification does not
 * return here.
 */
package org.altano.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.altano.app.R;

public class AmbassadorDescriptionActivity extends AppCompatActivity{
    private Button becomeAmbassadorButton;
    private ImageView ivBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_ambassador_description);
        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to this layout.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void initialize() {
        becomeAmbassadorButton = findViewById(R.id.become_ambassador_button);
        becomeAmbassadorButton.setOnClickListener(rootView -> {
            Bundle bundle = new Bundle();
            // The verification screen gets this string under "user" to know which flow launched
            // it.
            bundle.putString("user",getString(R.string.UserBecomeAmbassador));
            Intent intent = new Intent(this, AmbassadorVerificationActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            // Finishes after starting the next activity so this description screen is removed from
            // the back stack.
            finish();
        });
        TextView tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        tvToolbarTitle.setText(R.string.ambassador_program_title);
        tvToolbarTitle.setVisibility(View.VISIBLE);
        ivBack = findViewById(R.id.ivToolbarBack);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(rootView -> {
            AmbassadorDescriptionActivity.this.finish();
        });
    }
}
