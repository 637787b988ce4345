/*
 * Shows the map filter categories and hands the chosen filters back to the caller. Tapping a
 * category heading opens ServicesActivity for that category. Apply, Clear and the back button all
 * end in goBack, which saves the current filter string to preferences and returns it as an OK
 * result. onCreate has to look up the toolbar texts and the headings before it attaches the click
 * listeners. A banner that invites the user to complete their profile is hidden or shown from the
 * stored user data, and onResume can show it again.
 */
package org.altano.app.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.altano.app.R;
import org.altano.app.models.User;
import org.altano.app.utils.AnalyticsManager;
import org.altano.app.utils.Constants;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;

public class FiltersActivity extends AppCompatActivity implements View.OnClickListener, Constants {
	private TextView spUserType;
	private TextView spServices;
	private TextView spVeteran;
	private TextView spComponent;
	private TextView spMemberType;
	private TextView spMos;
	private TextView spAcademy;
	private TextView spGraduatingClass;
	private TextView spROTCProgram;
	private TextView spLocation;
	private TextView spDistance;
	private TextView spGender;
	private TextView spAge;
	private TextView tvClear;
	private TextView tvApply;
	private TextView userTypeTitleTextView;
	private ViewGroup userTypeViewGroup;
	
	/**
	 * These two fields are filled by ButterKnife.bind through FiltersActivity_ViewBinding, so they
	 * are null until onCreate has bound the views.
	 */
	@BindView(R.id.updateProfileBannerTextView) TextView updateBannerTextView;
	@BindView(R.id.updateProfileBanner) View updateBannerView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Creating fullscreen Activity
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		setContentView(R.layout.activity_filters);
		// Binding must come after setContentView, because the binding searches the window's decor
		// view, and the banner fields it fills are used straight away by
		// hideUpdateProfileBannerIfAllInfoProvided.
		ButterKnife.bind(this);
		
		initializeToolbar();
		hideUpdateProfileBannerIfAllInfoProvided();
		initialize();
		// Listeners go last because they use tvApply and tvClear from initializeToolbar and the
		// headings from initialize. Any of these still null here would throw.
		initializeClickListeners();
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets ViewPump step in on view inflation for this activity.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
	
	private void hideUpdateProfileBannerIfAllInfoProvided() {
		User user = Util.getUserData();
		
		if (!user.shouldShowProfileBanner()) {
			updateBannerView.setVisibility(View.GONE);
		} else {
			// The grey font part is the explanation and the bold blue part is the call to action.
			// Html.fromHtml turns the font and b tags into text spans.
			Spanned bannerText = Html.fromHtml(
					"<font color=\"#99a1ae\">Add additional details to make it easier for others with similar " +
							"interests to find you when filtering the map. </font>" +
							"<font color=\"#277DDB\"><b>Visit my profile.</b></font>"
			);
			
			updateBannerTextView.setText(bannerText);
		}
	}
	
	private void initializeToolbar() {
		TextView toolbarTitle = (TextView) findViewById(R.id.tvToolbarTitle);
		toolbarTitle.setText(getString(R.string.title_filters));
		toolbarTitle.setVisibility(View.VISIBLE);
		// The left toolbar text acts as Clear and the right one acts as Apply, as onClick shows.
		tvClear = (TextView) findViewById(R.id.ivToolbarLetText);
		tvClear.setVisibility(View.VISIBLE);
		tvApply = (TextView) findViewById(R.id.tvToolbarRightText);
		tvApply.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		User user = Util.getUserData();
		// This branch can only make the banner visible and never hides it. A banner hidden in
		// onCreate comes back on resume, for example after the profile screen, if the stored user
		// still lacks sufficient information.
		if (user == null || !user.hasSufficientInformation()) {
			updateBannerView.setVisibility(View.VISIBLE);
		}
	}
	
	private void initialize() {
		userTypeTitleTextView = (TextView) findViewById(R.id.user_type_title);
		userTypeViewGroup = (ViewGroup) findViewById(R.id.card_view0);
		spUserType = (TextView) findViewById(R.id.user_type_heading);
		spServices = (TextView) findViewById(R.id.service_heading);
		spVeteran = (TextView) findViewById(R.id.vetren_heading);
		spComponent = (TextView) findViewById(R.id.component_heading);
		spMemberType = (TextView) findViewById(R.id.member_type_heading);
		spMos = (TextView) findViewById(R.id.mos_heading);
		spDistance = (TextView) findViewById(R.id.distance_heading);
		spGender = (TextView) findViewById(R.id.gender_heading);
		spAge = (TextView) findViewById(R.id.age_heading);
		spLocation = (TextView) findViewById(R.id.location_heading);
		spAcademy = (TextView) findViewById(R.id.academy_heading);
		spGraduatingClass = (TextView) findViewById(R.id.graduating_class_heading);
		spROTCProgram = (TextView) findViewById(R.id.rotc_program_heading);
		
		User myDetail = Util.getUserData();
		
		// user type filter is only shown to ambassadors who can give support
		if (myDetail.isAmbassador() && myDetail.getAmbassador().canGiveSupport()) {
			userTypeTitleTextView.setVisibility(View.VISIBLE);
			userTypeViewGroup.setVisibility(View.VISIBLE);
		} else {
			userTypeTitleTextView.setVisibility(View.GONE);
			userTypeViewGroup.setVisibility(View.GONE);
		}
	}
	
	private void initializeClickListeners() {
		tvApply.setOnClickListener(this);
		spUserType.setOnClickListener(this);
		spServices.setOnClickListener(this);
		spVeteran.setOnClickListener(this);
		spComponent.setOnClickListener(this);
		spMemberType.setOnClickListener(this);
		spMos.setOnClickListener(this);
		spDistance.setOnClickListener(this);
		spGender.setOnClickListener(this);
		spAge.setOnClickListener(this);
		spAcademy.setOnClickListener(this);
		spGraduatingClass.setOnClickListener(this);
		spROTCProgram.setOnClickListener(this);
		tvClear.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		// Views are matched by reference, and each field is a distinct view, so the order of the
		// branches does not change which one runs.
		if (view == tvApply) {
			goBack();
		} else if (view == tvClear) {
			// Filters are cleared before goBack so that the string saved by setFiltersResult
			// already reflects the cleared state.
			Utilities.getInstance(this).clearFilters(this);
			goBack();
		} else if (view == spUserType) {
			// The user type, location and distance categories pass literal keys, while the others
			// pass localized string resources.
			launchServiceActivity("ROLE");
		} else if (view ==  spServices) {
			launchServiceActivity(getString(R.string.profile_category_service));
		} else if (view == spVeteran) {
			launchServiceActivity(getString(R.string.profile_category_veteran_campaigns));
		} else if (view == spComponent) {
			launchServiceActivity(getString(R.string.profile_category_component));
		} else if (view == spMemberType) {
			launchServiceActivity(getString(R.string.profile_category_member_type));
		} else if (view == spMos) {
			launchServiceActivity(getString(R.string.profile_category_mos));
		} else if(view == spLocation) {
			launchServiceActivity("Location");
		} else if(view == spDistance) {
			launchServiceActivity("Distance");
		} else if(view == spGender) {
			launchServiceActivity(getString(R.string.profile_category_gender));
		} else if(view == spAge) {
			launchServiceActivity(getString(R.string.profile_category_age));
		} else if(view == spAcademy) {
			launchServiceActivity(getString(R.string.profile_category_academy));
		} else if(view == spGraduatingClass) {
			launchServiceActivity(getString(R.string.profile_category_graduating_class));
		} else if(view == spROTCProgram) {
			launchServiceActivity(getString(R.string.profile_category_rotc_program));
		}
	}
	
	private void launchServiceActivity(String categoryName) {
		Intent intent = new Intent(this, ServicesActivity.class);
		// The same category string is used as both the list key and the screen title of
		// ServicesActivity.
		intent.putExtra("List",categoryName);
		intent.putExtra("Title",categoryName);
		startActivity(intent);
	}
	
	private void setFiltersResult() {
		Intent returnIntent = new Intent();
		// Util.filterString is evaluated twice: once to save it under the preference key
		// "filterResult" and once to put it in the result intent under the same key.
		Utilities.getInstance(getApplicationContext()).saveStringPreferences("filterResult",Util.filterString(FiltersActivity.this));
		returnIntent.putExtra("filterResult",Util.filterString(FiltersActivity.this));
		// Every exit through goBack, whether Apply, Clear or back, sets RESULT_OK, so the caller
		// never gets a cancelled result from this screen.
		setResult(Activity.RESULT_OK,returnIntent);
	}
	
	private void goBack() {
		setFiltersResult();
		// With fragments on the back stack, popping with a null name and POP_BACK_STACK_INCLUSIVE
		// removes all of them and the activity stays open. Otherwise super.onBackPressed handles
		// back as usual, bypassing the override below so it does not recurse.
		if(getFragmentManager().getBackStackEntryCount()>0)
			getFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		else
			super.onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		// Routing the system back button through goBack means the filter result is saved and
		// returned on back as well.
		goBack();
	}
	
	@OnClick(R.id.updateProfileBanner)
	public void onClickUpdateProfileBanner(View view) {
		AnalyticsManager.sharedInstance.logUserTappedUpdateProfileBanner();
		
		Intent intent = new Intent(this, ProfileActivity.class);
		// The destination extra is forwarded so ProfileActivity can decide where to go once the
		// user leaves it.
		intent.putExtra(ProfileActivity.DESTINATION_EXTRA, ProfileActivity.DESTINATION_POP_STACK);
		startActivity(intent);
	}
}
