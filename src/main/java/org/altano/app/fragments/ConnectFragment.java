/*
 * Shows a map of available people as photo pins and lets the signed-in person pick one and start a
 * text chat, voice call or video call, or, with nobody picked, reach the first available
 * ambassador. onCreate sets up shared state: it resolves a starting location, fetches a Twilio
 * chat token and registers broadcast receivers. onCreateView wires the views, and onMapReady then
 * triggers hitAvailableAmbassadorsRequest, whose response feeds addMarkersOnMap. Marker taps set
 * selectedUser, which the text, voice and video actions read to choose between a direct path and a
 * first-available path. Ambassadors who give support also get a draggable waiting-room panel of
 * users asking to chat, and the isGettingUserList flag lets deferred map reloads skip while a
 * request is in flight.
 */
package org.altano.app.fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.FacebookSdk;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import io.flutter.embedding.android.FlutterActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.altano.app.ApiResponse.TwilioChatChannelResponse;
import org.altano.app.ApiResponse.TwilioChatTokenResponse;
import org.altano.app.AppController;
import org.altano.app.R;
import org.altano.app.activities.AmbassadorDescriptionActivity;
import org.altano.app.activities.EmergencyActivity;
import org.altano.app.activities.FiltersActivity;
import org.altano.app.activities.SettingsActivity;
import org.altano.app.adapters.ChatWaitingRoomAdapter;
import org.altano.app.fcm.MyFirebaseMessagingService;
import org.altano.app.models.Ambassador;
import org.altano.app.models.ChatWaitingRoomUser;
import org.altano.app.models.Error;
import org.altano.app.models.SurveyResponse;
import org.altano.app.models.TwilioChatChannel;
import org.altano.app.models.User;
import org.altano.app.twilio.VideoActivity;
import org.altano.app.twilio.chat.ChatActivity;
import org.altano.app.utils.AnalyticsManager;
import org.altano.app.utils.Constants;
import org.altano.app.utils.StatusCode;
import org.altano.app.utils.SurveyManager;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment is its own map-ready, marker-click, view-click and waiting-room-click listener. The
 * callbacks below are therefore entry points called by the map, the views and the adapter, not by
 * other methods here.
 */
public class ConnectFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener, GoogleMap.OnMarkerClickListener, Constants, ChatWaitingRoomAdapter.ClickListener {

    /**
     * Log tag built from the class's simple name.
     */
    private final String TAG = ConnectFragment.class.getSimpleName();

    /**
     * Provider string that marks userLocation as the fallback point.
     * zoomMapToUserLocationOrDefault compares against it to choose the wide zoom level.
     */
    private static final String DEFAULT_LOCATION_PROVIDER = "default";
    /**
     * Provider string set only when the coordinates come from saved preferences, so
     * zoomMapToUserLocationOrDefault picks the closer zoom.
     */
    private static final String USER_LOCATION_PROVIDER = "user";

    /**
     * Null until onMapReady runs. Every deferred reload runnable checks it before showing the
     * dialog and requesting users.
     */
    private GoogleMap mGoogleMap;
    private View view;
    private ImageView ivSetting, ivEmergencyCall;
    private TextView btnFilter, btnSMS, btnCall, btnVideo, tvFilterValues;

    private CircleImageView ivProfileImage;
    private ImageButton favoriteButton;

    private TextView tvPinName,tvPinAge, tvPinService, tvPinComponent, tvPinVeteran,
            tvPinMos, tvPinAcademy;

    private ConstraintLayout contactLayout;
    private ConstraintLayout contactOptionsLayout;
    private View contactTextCallDividerView;
    private View contactCallVideoDividerView;
    private TextView contactFirstAvailableAmbassadorTextView;
    private ViewGroup contactDetailsLayout;

    /**
     * Preference key written once the close button on the become-ambassador bar is tapped. After
     * that, onResume keeps the bar hidden.
     */
    private static final String HAS_DISMISSED_AMBASSADOR_BAR_KEY = "HAS_DISMISSED_AMBASSADOR_BAR_KEY";
    private ViewGroup becomeAmbassadorBarLayout;
    private ImageButton becomeAmbassadorCloseImageButton;
    private ViewGroup ambassadorChangeRoleLayout;
    private TextView ambassadorChangeRoleTextView;
    private ViewGroup currentlyServingAsAmbassadorLayout;

    /**
     * Shown when fetchIsUserInChatWaitingRoom answers with the success status code, and hidden on
     * any other status or on failure.
     */
    private TextView awaitingMatchBadgeView;
    private ViewGroup chatWaitingRoomLayout;
    private ViewGroup chatWaitingRoomHeaderLayout;
    private TextView chatWaitingRoomNumberWaitingTextView;
    private RecyclerView chatWaitingRoomRecyclerView;
    private ChatWaitingRoomAdapter chatWaitingRoomAdapter;


    /**
     * Null means no pin is picked. In that state the text, call and video buttons go to the
     * first-available paths, and the favorite button has no target.
     */
    private User selectedUser = null;
    /**
     * Closed height of the waiting-room panel in pixels, set in onCreate from 75dp. Open and
     * closed states are told apart by exact equality with this value.
     */
    private int chatWaitingRoomLayoutInitialHeight = 0;
    /**
     * Raw Y of the last touch event during a drag. It is updated on each move so that every delta
     * covers only the latest step.
     */
    private float chatWaitingRoomTouchLastYPosition;
    /**
     * One loading dialog created in onCreate and shared by every request. Several callbacks show,
     * hide or dismiss it, so its state follows whichever request finished last.
     */
    private Dialog progressBar;

    /**
     * Backing list for the waiting-room adapter. chatWaitingRoomLayoutOpenedHeight also reads its
     * size, so it is changed in place rather than reassigned.
     */
    private List<ChatWaitingRoomUser> chatWaitingRoomUsers = new ArrayList<>();

    /**
     * Starts with the default provider. onCreate, or later a location broadcast, fills in the
     * coordinates, and the user-list request and camera moves read them.
     */
    private Location userLocation = new Location(DEFAULT_LOCATION_PROVIDER);
    /**
     * Close zoom used for a real location, and the wide zoom used for the fallback point.
     */
    private final int zoom = 10;
    private final int zoomDefault = 3;

    public ConnectFragment() {
    }

    /**
     * Cached chat token. It is also stored in preferences under the same key, and sendSMS reads
     * that stored copy.
     */
    private String twilioAccessToken = "";
    private String twilioIdentity;
    /**
     * Filled by a successful channel response just before startChatActivity puts it into the chat
     * intent as an extra.
     */
    private TwilioChatChannel twilioChatChannel;

    /**
     * Public so other classes can request an action. onResume consumes each flag once, clearing it
     * before it acts so the action does not repeat on the next resume.
     */
    public boolean shouldOpenChatWaitingRoom = false;
    public boolean shouldOpenChat = false;
    public boolean shouldStartVoice = false;
    public boolean shouldStartVideo = false;
    /**
     * Set by the voice and video call methods so that the next onResume asks the server whether to
     * show the feedback survey.
     */
    private boolean showFlutterSurveyScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The location is resolved here, before any view exists, so the first user-list request
        // after onMapReady already has coordinates.
        super.onCreate(savedInstanceState);


        // Get the user's saved location
        String userLatitude =  Utilities.getInstance(getActivity()).getStringPreferences(
                "userLatitude");
        // Both saved values must be non-empty to be used. A saved latitude without a longitude
        // falls through to the zip-code path.
        String userLongitude =  Utilities.getInstance(getActivity()).getStringPreferences(
                "userLongitude");

        // May be null here. The zip-code branch checks for that before using it.
        User user = Util.getUserData();

        // Saved coordinates take priority over the zip code. They are parsed as doubles, and the
        // provider becomes the user provider so the close zoom is applied.
        if (userLatitude != null && !userLatitude.equals("") && userLongitude != null && !userLongitude.equals("")) {
            userLocation.setLatitude(Double.parseDouble(userLatitude));
            userLocation.setLongitude(Double.parseDouble(userLongitude));
            userLocation.setProvider(USER_LOCATION_PROVIDER);
        }
        else if (user != null && user.getZipCode() != null && user.getZipCode() != "") {
            // The geocoded branch leaves the provider as default. Its zoom is therefore decided by
            // the coordinate comparison in zoomMapToUserLocationOrDefault, not by the provider.
            Geocoder coder = new Geocoder(getContext(), Locale.getDefault());
            List<Address> address;

            try {
                // Only the first geocoder match is used. No match or an IOException gives the
                // fallback point.
                address = coder.getFromLocationName(user.getZipCode(), 1);
                if (address.size() > 0) {
                    Address location = address.get(0);
                    userLocation.setLatitude(location.getLatitude());
                    userLocation.setLongitude(location.getLongitude());
                } else {
                    // Fallback coordinates, repeated in every branch that can't produce a
                    // location. zoomMapToUserLocationOrDefault compares against these same
                    // literals.
                    userLocation.setLatitude(36.2376974);
                    userLocation.setLongitude(-104.2662657);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                userLocation.setLatitude(36.2376974);
                userLocation.setLongitude(-104.2662657);
            }
        }
        else {
            // Leave the provider set to the default location, zoomed out to the US
            userLocation.setLatitude( 36.2376974);
            userLocation.setLongitude(-104.2662657);
        }

        // Created once and kept, so requests started from any callback share the same dialog.
        progressBar = Util.loadingDialog(getActivity());

        // Fetched at creation so that sendSMS usually finds a stored token and can go straight to
        // the channel request.
        hitTwilioChatTokenRequest();


        IntentFilter locationUpdatedFilter = new IntentFilter("LOCATION_UPDATED_INTENT_ACTION");
        // Location broadcasts replace userLocation and reload the map. This registration is paired
        // with the one removed in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationUpdatedBroadcastReceiver, locationUpdatedFilter);

        IntentFilter chatWaitingRoomUsersUpdatedFilter = new IntentFilter("chatWaitingRoomUsersUpdated");
        // Broadcasts on this action refresh the waiting-room list through
        // updateChatWaitingRoomUsers.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatWaitingRoomUsersUpdatedBroadcastReceiver, chatWaitingRoomUsersUpdatedFilter);

        IntentFilter chatMessageReceivedFilter = new IntentFilter(MyFirebaseMessagingService.ACTION_NEW_CHAT);
        // Registered on the Context rather than LocalBroadcastManager, so it only receives intents
        // sent with Context.sendBroadcast. onDestroy unregisters it the same way.
        getContext().registerReceiver(chatMessageReceivedBroadcastReceiver, chatMessageReceivedFilter);

        // Converts 75dp to pixels. On a screen with density 2.0 this gives 150 px, which becomes
        // the closed panel height.
        chatWaitingRoomLayoutInitialHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each receiver is removed from the same registry it was added to in onCreate.
        // Unregistering from the wrong one throws an IllegalArgumentException.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.unregisterReceiver(locationUpdatedBroadcastReceiver);
        broadcastManager.unregisterReceiver(chatWaitingRoomUsersUpdatedBroadcastReceiver);

        getContext().unregisterReceiver(chatMessageReceivedBroadcastReceiver);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view kept from an earlier creation is detached from its old parent before a new one is
        // inflated in its place.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }

        try {
            view = inflater.inflate(R.layout.fragment_connets, container, false);

            // Both init calls must run before initializeClickListeners, which dereferences the
            // view fields they assign.
            initializeToolbar(view);
            initialize(view);

            // The map loads asynchronously. onMapReady fires later and starts the first user-list
            // request.
            SupportMapFragment mvf = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.location_map);
            mvf.getMapAsync(this);

            initializeClickListeners();

            // An empty or missing filter result produces the plain audience label without the
            // best-match wording.
            String filterResult = Utilities.getInstance(getActivity()).getStringPreferences("filterResult");
            setFiltersValues(filterResult);

        } catch (InflateException e) {
            // If inflation throws, the error is only logged. The fragment then returns the view
            // field as it stands, which may be null.
            Log.d(TAG, "onCreateView: hitting exception: " + e.getMessage());
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        User user = Util.getUserData();
        // The bar is shown only to non-ambassadors who have not dismissed it.
        boolean showBecomeAmbassadorBar = !user.isAmbassador() && !Utilities.getInstance(getContext()).getBooleanPreferences(HAS_DISMISSED_AMBASSADOR_BAR_KEY);
        becomeAmbassadorBarLayout.setVisibility(showBecomeAmbassadorBar ? View.VISIBLE : View.GONE);
        ambassadorChangeRoleLayout.setVisibility(!user.isAmbassador() ? View.GONE : View.VISIBLE);
        // Applied on every resume because the user's ambassador settings may have changed while
        // another screen was open.
        configureAmbassadorRole();

        // Clears any pin selection on return from another screen, so the contact bar goes back to
        // its first-available state.
        if (selectedUser != null)
            deselectUser();

        updateAwaitingTextBadge();

        // Only ambassadors currently giving support load the waiting-room list.
        if (user.isAmbassador() && user.getAmbassador().canGiveSupport())
            updateChatWaitingRoomUsers();

        // Each pending action runs once and in this order: open the waiting room, start a chat,
        // start a voice call, start a video call.
        if (shouldOpenChatWaitingRoom) {
            shouldOpenChatWaitingRoom = false;
            openChatWaitingRoom();
        }

        if (shouldOpenChat) {
            shouldOpenChat = false;
            startSMS();
        }

        if (shouldStartVoice) {
            shouldStartVoice = false;
            makeVoiceCall();
        }

        if (shouldStartVideo) {
            shouldStartVideo = false;
            makeVideoCall();
        }

        // Runs last, after any call or chat screen has been launched.
        checkForShowingFlutterScreen();

    }

    private void showSurveyScreen() {
        // The camera is reset before the survey screen opens, so the map is re-centered when the
        // user comes back.
        zoomMapToUserLocationOrDefault();
        // Looks up a Flutter engine cached under this id. The Flutter screen depends on an engine
        // having been stored under the same id beforehand.
        startActivity(FlutterActivity.withCachedEngine("my_engine_id").build(getContext()));
    }

    private void checkForShowingFlutterScreen() {
        // Proceeds when a call set the local flag or when SurveyManager already wants a survey.
        // The local flag is cleared first, so a second resume does not fetch again.
        if(showFlutterSurveyScreen || SurveyManager.sharedInstance.getShouldShowSurvey()) {
            showFlutterSurveyScreen = false;

            String accessToken = Utilities.getInstance(getContext()).getStringPreferences("userAccessToken");
            AppController.getApiService().fetchFeedbackSurvey(accessToken).enqueue(new Callback<SurveyResponse>() {
                @Override
                public void onResponse(@NotNull Call<SurveyResponse> call, @NotNull Response<SurveyResponse> response) {
                    int statusCode = response.code();

                    if (statusCode == StatusCode.SUCCESS) {
                        SurveyResponse surveyResponse = response.body();

                        // The survey is shown if the server says to show it or if SurveyManager
                        // still has its own flag set. That flag is cleared, and the whole response
                        // is stored as JSON for the Flutter side to read.
                        if(surveyResponse.getShow() || SurveyManager.sharedInstance.getShouldShowSurvey()) {
                            SurveyManager.sharedInstance.setShouldShowSurvey(false);
                            Gson gson = new Gson();
                            String string = gson.toJson(surveyResponse);
                            Log.d(TAG, "onResponse: " + string);
                            SurveyManager.sharedInstance.setSurveyResponseString(string);

                            showSurveyScreen();
                        }
                    }
                }

                @Override
                public void onFailure(@NotNull Call<SurveyResponse> call, @NotNull Throwable t) {
                    // On failure the SurveyManager flag is cleared too, so a survey request that
                    // failed is not retried on the next resume.
                    SurveyManager.sharedInstance.setShouldShowSurvey(false);
                    Log.d(TAG, "onFailure: This call is failing");
                }
            });

        }
    }

    private void initialize(View view) {
        btnFilter = view.findViewById(R.id.btnFilter);
        btnSMS = view.findViewById(R.id.btnSMS);
        btnCall = view.findViewById(R.id.btnCall);
        btnVideo = view.findViewById(R.id.btnVideo);

        ivProfileImage = view.findViewById(R.id.ivProfileImage);
        favoriteButton = view.findViewById(R.id.favorite_button);

        tvFilterValues = view.findViewById(R.id.tvFilterValues);
        tvPinName = view.findViewById(R.id.tvPinName);
        tvPinAge = view.findViewById(R.id.tvPinAge);
        tvPinService = view.findViewById(R.id.tvPinService);
        tvPinComponent = view.findViewById(R.id.tvPinComponent);
        tvPinVeteran = view.findViewById(R.id.tvPinVeteran);
        tvPinMos = view.findViewById(R.id.tvPinMos);
        tvPinAcademy = view.findViewById(R.id.tvPinAcademy);

        contactLayout = view.findViewById(R.id.contact_layout);
        contactOptionsLayout = view.findViewById(R.id.contact_options_layout);
        contactTextCallDividerView = view.findViewById(R.id.contact_text_call_divider_view);
        contactCallVideoDividerView = view.findViewById(R.id.contact_call_video_divider_view);
        contactFirstAvailableAmbassadorTextView = view.findViewById(R.id.contact_first_available_ambassador_text_view);
        contactDetailsLayout = view.findViewById(R.id.contact_detail_layout);

        becomeAmbassadorBarLayout = view.findViewById(R.id.become_ambassador_bar_layout);
        becomeAmbassadorCloseImageButton = view.findViewById(R.id.become_ambassador_close_image_button);
        ambassadorChangeRoleLayout = view.findViewById(R.id.ambassador_change_role_layout);
        ambassadorChangeRoleTextView = view.findViewById(R.id.ambassador_change_role_text_view);
        currentlyServingAsAmbassadorLayout = view.findViewById(R.id.currently_serving_as_ambassador_layout);

        awaitingMatchBadgeView = view.findViewById(R.id.contact_text_awaiting_match_badge);

        chatWaitingRoomLayout = view.findViewById(R.id.chat_waiting_room_layout);
        chatWaitingRoomHeaderLayout = view.findViewById(R.id.chat_waiting_room_header_layout);
        chatWaitingRoomNumberWaitingTextView = view.findViewById(R.id.chat_waiting_room_number_waiting_text_view);
        chatWaitingRoomRecyclerView = view.findViewById(R.id.chat_waiting_room_recycler_view);

        // The waiting-room list scrolls vertically.
        LinearLayoutManager chatWaitingRoomLinearLayoutManager = new LinearLayoutManager(getActivity());
        chatWaitingRoomRecyclerView.setLayoutManager(chatWaitingRoomLinearLayoutManager);

        // The adapter receives this fragment as its click listener, so a tap on a row arrives in
        // onChatWaitingRoomUserClicked.
        chatWaitingRoomAdapter = new ChatWaitingRoomAdapter(chatWaitingRoomUsers, getContext(), this);
        chatWaitingRoomRecyclerView.setAdapter(chatWaitingRoomAdapter);

    }

    private void initializeToolbar(View view1) {
        TextView tvToolbarTitle = view1.findViewById(R.id.tvToolbarTitle);
        tvToolbarTitle.setText(getString(R.string.title_connect_tab));
        tvToolbarTitle.setVisibility(View.VISIBLE);

        ivSetting = view1.findViewById(R.id.ivToolbarMenu);
        ivSetting.setVisibility(View.VISIBLE);

        // The toolbar's filter slot holds the emergency icon. A tap on it opens EmergencyActivity
        // through onClick.
        ivEmergencyCall = view1.findViewById(R.id.ivToolbarFilter);
        ivEmergencyCall.setVisibility(View.VISIBLE);
    }

    private void initializeClickListeners() {
        ivEmergencyCall.setOnClickListener(this);
        ivSetting.setOnClickListener(this);

        btnFilter.setOnClickListener(this);
        btnSMS.setOnClickListener(this);
        btnCall.setOnClickListener(this);
        btnVideo.setOnClickListener(this);

        ivProfileImage.setOnClickListener(this);
        // Reads selectedUser at tap time, not when the listener is set. The button is only visible
        // while a pin is selected.
        favoriteButton.setOnClickListener(view -> toggleFavorite(selectedUser));

        becomeAmbassadorBarLayout.setOnClickListener(view -> startActivity(new Intent(getContext(), AmbassadorDescriptionActivity.class)));
        // Dismissal is saved to preferences, so onResume keeps the bar hidden from then on.
        becomeAmbassadorCloseImageButton.setOnClickListener(view -> {
            Utilities.getInstance(getContext()).saveBooleanPreferences(HAS_DISMISSED_AMBASSADOR_BAR_KEY, true);
            becomeAmbassadorBarLayout.setVisibility(View.GONE);
        });

        // Switch ambassador role
        ambassadorChangeRoleLayout.setOnClickListener(view -> toggleAmbassadorRole());

        // Chat Waiting Room
        chatWaitingRoomLayout.setOnTouchListener((view, motionEvent) -> {
            // The panel handles its own touches. Dragging resizes it, and a quick tap or a release
            // snaps it open or closed.
            int action = motionEvent.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:

                    // Records the start point of the drag so that the first move has a delta to
                    // measure.
                    chatWaitingRoomTouchLastYPosition = motionEvent.getRawY();

                    break;
                case MotionEvent.ACTION_MOVE:

                    float currentYPosition = motionEvent.getRawY();
                    float deltaYPosition = currentYPosition - chatWaitingRoomTouchLastYPosition;

                    ViewGroup.LayoutParams currentLayoutParams = chatWaitingRoomLayout.getLayoutParams();
                    // Dragging up gives a negative delta, so the height grows. For example, moving
                    // from raw Y 800 to 780 gives a delta of -20, and a 150 px panel becomes 170
                    // px.
                    currentLayoutParams.height = (int) (currentLayoutParams.height - deltaYPosition);
                    chatWaitingRoomLayout.setLayoutParams(currentLayoutParams);

                    chatWaitingRoomTouchLastYPosition = currentYPosition;

                    // Change the transparency of the "Currently Serving as Ambassador" label
                    float chatWaitingRoomCurrentUpOffsetY = chatWaitingRoomLayout.getHeight() - chatWaitingRoomLayoutInitialHeight;
                    // The header label fades as the panel rises. With a closed height of 75, an
                    // open height of 165 and a current height of 120, the fraction up is 45/90 =
                    // 0.5, so the label's alpha is 0.5.
                    float chatWaitingRoomMaxUpOffsetY = chatWaitingRoomLayoutOpenedHeight() - chatWaitingRoomLayoutInitialHeight;
                    float fractionUp = chatWaitingRoomCurrentUpOffsetY / chatWaitingRoomMaxUpOffsetY;
                    float fractionDown = 1 - fractionUp;
                    currentlyServingAsAmbassadorLayout.setAlpha(fractionDown);

                    break;
                case MotionEvent.ACTION_UP:

                    // A gesture shorter than 200 ms from down to up counts as a tap, whatever
                    // distance it moved.
                    boolean isClick = motionEvent.getEventTime() - motionEvent.getDownTime() < 200;

                    if (isClick) {
                        // A tap on a panel whose height is anything other than the closed value
                        // closes it. A tap on a closed panel opens it.
                        if (chatWaitingRoomLayout.getLayoutParams().height != chatWaitingRoomLayoutInitialHeight) {
                            closeChatWaitingRoom();
                            AnalyticsManager.sharedInstance.logChatWaitingRoomInteraction(false);
                        }
                        else {
                            openChatWaitingRoom();
                            AnalyticsManager.sharedInstance.logChatWaitingRoomInteraction(true);
                        }
                    }
                    else {
                        // A drag snaps open past the halfway point. With closed 75 and open 165,
                        // the threshold is (165 − 75) / 2 + 75 = 120, so releasing at 121 opens
                        // the panel and at 120 closes it.
                        if (chatWaitingRoomLayout.getLayoutParams().height > ((chatWaitingRoomLayoutOpenedHeight() - chatWaitingRoomLayoutInitialHeight) / 2) + chatWaitingRoomLayoutInitialHeight) {
                            openChatWaitingRoom();
                            AnalyticsManager.sharedInstance.logChatWaitingRoomInteraction(true);
                        }
                        else {
                            closeChatWaitingRoom();
                            AnalyticsManager.sharedInstance.logChatWaitingRoomInteraction(false);
                        }
                    }

                    break;
            }

            // Returning true consumes the whole gesture, so the move and up events keep reaching
            // this listener.
            return true;
        });

    }

    private void setFiltersValues(String filterResult) {
        // The best-match wording is added only when a filter result string is present and
        // non-empty.
        boolean isSetFilterApplied = false;
        if (filterResult == null || filterResult.equals("")) {
            isSetFilterApplied = false;
        } else {
            isSetFilterApplied = true;
        }

        String showUsersAmbassadorsFilter = Utilities.getInstance(getContext()).getStringPreferences("filterUserType");
        // With no saved audience choice, the default depends on role. Ambassadors giving support
        // see users and ambassadors, and everyone else sees ambassadors only.
        if (showUsersAmbassadorsFilter.equals("")) {
            User user = Util.getUserData();
            if (user.isAmbassador() && user.getAmbassador().canGiveSupport())
                showUsersAmbassadorsFilter = "Users & Ambassadors";
            else
                showUsersAmbassadorsFilter = "Ambassadors Only";
        }

        final int resId;
        // The saved audience value is matched against these exact strings. Any unrecognized value
        // falls back to the ambassadors-only label.
        switch (showUsersAmbassadorsFilter) {
            case "Users Only":
                resId = R.string.all_users;
                break;
            case "Users & Ambassadors":
                resId = R.string.all_ambassadors_and_users;
                break;
            case "Ambassadors Only":
            default:
                resId = R.string.all_ambassadors;
                break;
        }

        String filterLabel = getString(resId);
        // Wraps the audience label in the formatted best-match string resource.
        if (isSetFilterApplied)
            filterLabel = getString(R.string.best_match_criteria_formatted, filterLabel);

        tvFilterValues.setText(filterLabel);
    }

    /**
     * Configure UI for Ambassador role
     */
    private void configureAmbassadorRole() {
        User user = Util.getUserData();
        if (user.isAmbassador()) {

            Ambassador ambassador = user.getAmbassador();
            boolean canGiveSupport = ambassador.canGiveSupport();
            // The button offers the opposite of the current mode. An ambassador now giving support
            // sees GET, and one now getting support sees GIVE.
            String changeAmbassadorRoleText = canGiveSupport ? "GET" : "GIVE";

            SpannableStringBuilder changeAmbassadorText = new SpannableStringBuilder();
            changeAmbassadorText.append("TAP HERE TO ");
            int start = changeAmbassadorText.length();
            changeAmbassadorText.append(changeAmbassadorRoleText);
            // Only the role word is bold. The result reads "TAP HERE TO GET SUPPORT", with GET
            // spanning from the saved start index to the length before " SUPPORT" is appended.
            changeAmbassadorText.setSpan(new StyleSpan(Typeface.BOLD), start, changeAmbassadorText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            changeAmbassadorText.append(" SUPPORT");

            ambassadorChangeRoleTextView.setText(changeAmbassadorText);
            ambassadorChangeRoleTextView.setLetterSpacing(0.3f);

            // Giving support hides the contact bar and shows the waiting-room panel and its header
            // label. Getting support shows the reverse.
            contactOptionsLayout.setVisibility(canGiveSupport ? View.GONE : View.VISIBLE);
            currentlyServingAsAmbassadorLayout.setVisibility(canGiveSupport ? View.VISIBLE : View.GONE);
            chatWaitingRoomLayout.setVisibility(canGiveSupport ? View.VISIBLE : View.GONE);

            // Restates the ambassador check. Inside this branch it reduces to canGiveSupport, so
            // only support-giving ambassadors refresh the waiting room here.
            if (user.isAmbassador() && user.getAmbassador().canGiveSupport())
                updateChatWaitingRoomUsers();
        }
        else {
            contactOptionsLayout.setVisibility(View.VISIBLE);
            currentlyServingAsAmbassadorLayout.setVisibility(View.GONE);
            chatWaitingRoomLayout.setVisibility(View.GONE);
        }
    }

    private void updateAwaitingTextBadge() {
        String accessToken = Utilities.getInstance(getContext()).getStringPreferences("userAccessToken");
        AppController.getApiService().fetchIsUserInChatWaitingRoom(accessToken).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NotNull Call<Void> call, @NotNull Response<Void> response) {
                int statusCode = response.code();

                // The server reports membership through the status code alone. Only the success
                // status shows the badge.
                if (statusCode == StatusCode.SUCCESS)
                    awaitingMatchBadgeView.setVisibility(View.VISIBLE);
                else
                    awaitingMatchBadgeView.setVisibility(View.GONE);
            }
            @Override
            public void onFailure(@NotNull Call<Void> call, @NotNull Throwable t) {
                awaitingMatchBadgeView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Compares the tapped view against the stored references. Views registered here with no
        // matching check do nothing on a tap.
        if (view == btnFilter)
            getFilter();

        if (view == btnSMS)
            startSMS();

        if (view == btnCall)
            makeVoiceCall();

        if (view == btnVideo)
            makeVideoCall();

        if (view == ivSetting)
            goToSettings();

        if (view == ivEmergencyCall)
            startActivity(new Intent(getContext(), EmergencyActivity.class));
    }

    private void startSMS() {
        // The chat flow starts first. The notification channel setup below runs regardless of
        // which path sendSMS takes.
        sendSMS();

        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. Creating a channel with the same id again keeps a
        // single channel rather than adding another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("oz_notification_channel", "Objective Zero", importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

    private void sendSMS(){
        // With a user selected, the user must allow text chat and Utilities.getUserAvailability
        // must accept them, in that order. Each refusal shows its own toast.
        if (selectedUser != null) {
            if (selectedUser.isAvailableTextChat()) {
                if(Utilities.getUserAvailability(selectedUser)){
                    // Reads the stored token, not the field, so a token saved by an earlier
                    // session or by the onCreate request counts.
                    String twilioChatToken =  Utilities.getInstance(getContext()).getStringPreferences("twilioAccessToken");

                    // refresh the token if empty
                    if (twilioChatToken.equals("")){
                        // The overload taking a string chains into hitTwilioChatChannelRequest
                        // once the new token is saved. The plain overload would only store the
                        // token.
                        hitTwilioChatTokenRequest("Token Empty");
                    }else{
                        // With a token present, the flow goes straight to fetching the chat
                        // channel for selectedUser.
                        hitTwilioChatChannelRequest();
                    }

                }else{
                    Util.showToastMsg(getContext(), "User is not available at this time");
                }
            } else {
                Util.showToastMsg(getContext(), "User is not available at Chat");
            }
        }
        else {

            // With no user selected, a confirmation dialog is shown. Accepting adds the current
            // user to the chat waiting room instead of opening a chat.
            AnalyticsManager.sharedInstance.logUserTappedFirstAvailableSms();

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(true);
            builder.setTitle("Text an Ambassador");
            builder.setMessage("We'll let available Ambassadors know you want to chat. A new chat notification will appear once you're matched.");
            builder.setPositiveButton("Start a Chat", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String accessToken = Utilities.getInstance(getContext()).getStringPreferences("userAccessToken");
                    // On success a second dialog confirms the wait, and updateAwaitingTextBadge
                    // re-queries the server so the badge appears.
                    AppController.getApiService().addUserToChatWaitingRoom(accessToken).enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(@NotNull Call<Void> call, @NotNull Response<Void> response) {
                            int statusCode = response.code();

                            if (statusCode == StatusCode.SUCCESS) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setCancelable(true);
                                builder.setTitle("Hold Tight!");
                                builder.setMessage("We're looking for new Ambassadors to connect you with. A new chat notification should appear shortly.");
                                builder.setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());
                                builder.create().show();

                                updateAwaitingTextBadge();
                            }
                            else if (statusCode == 401)
                                Util.showToastMsg(FacebookSdk.getApplicationContext(), FacebookSdk.getApplicationContext().getString(R.string.error_unauthorized));
                            else
                                Util.showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong");
                        }
                        @Override
                        public void onFailure(@NotNull Call<Void> call, @NotNull Throwable t) {
                            Util.showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong, server not responding");
                        }
                    });

                    // Logged when the button is tapped, before the request returns, so the log
                    // records the choice and not its outcome.
                    AnalyticsManager.sharedInstance.logChatForwardTextAllPrompt(true);
                }
            });

            builder.setNegativeButton("Cancel", (dialog, which) -> {
                AnalyticsManager.sharedInstance.logChatForwardTextAllPrompt(false);
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void startChatActivity() {
        if (selectedUser != null) {
            // An unavailable user can still be chatted with when the waiting-room panel is exactly
            // at its opened height. That is the state while an ambassador picks a row from the
            // open panel.
            if (! Utilities.getUserAvailability(selectedUser)) {
                // This check uses the laid-out height, while the panel's other checks use the
                // layout-params height. The two can differ during an animation.
                if (chatWaitingRoomLayout.getHeight() != chatWaitingRoomLayoutOpenedHeight())
                    Util.showToastMsg(getContext(), "User is not available at this time");
                else if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                    Intent intent = new Intent(getContext(), ChatActivity.class);
                    Bundle extras = new Bundle();
                    extras.putParcelable("participantUser", selectedUser);
                    extras.putParcelable("chatData", twilioChatChannel);

                    intent.putExtras(extras);
                    startActivity(intent);
                }
                else {
                    Util.showToastMsg(getContext(), "Please make sure your device is connected with internet.");
                }
            }
            else if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                Intent intent = new Intent(getContext(), ChatActivity.class);
                Bundle extras = new Bundle();
                extras.putParcelable("participantUser", selectedUser);
                extras.putParcelable("chatData", twilioChatChannel);

                intent.putExtras(extras);
                startActivity(intent);
            }
            else {
                Util.showToastMsg(getContext(), "Please make sure your device is connected with internet.");
            }
        }
        else {
            // Reached only when the channel flow ran without a selection. The channel request
            // reads selectedUser first, so normal callers have one set.
            Util.showToastMsg(getContext(), "This feature is currently under development. In the meantime, please select a specific User to talk via text message.");
        }

    }

    private void makeVoiceCall(){
        // Set before any check, so even a refused or offline attempt triggers the survey check on
        // the next resume.
        showFlutterSurveyScreen = true;

        // Same three gates as text chat, here against the voice-call flag: a selected user who
        // allows voice, passes the availability check and is reachable with the network up.
        if( selectedUser != null) {
            if( selectedUser.isAvailableVoiceCall()) {
                if(Utilities.getUserAvailability(selectedUser)) {

                    if(Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                        Intent intent = new Intent(getContext(), VideoActivity.class);
                        Bundle extras = new Bundle();
                        extras.putBoolean("is_video_call", false);
                        extras.putParcelable("participantUser", selectedUser);

                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                    else {
                        Util.showToastMsg(getContext(), "Please make sure your device is connected with internet.");
                    }
                }
                else{
                    Util.showToastMsg(getContext(), "User is not available at this time");
                }

            } else {
                Util.showToastMsg(getContext(), "User is not available at Voice Call");
            }
        }
        else {

            // The first-available call starts VideoActivity without a participant extra.
            // is_video_call is false for voice.
            AnalyticsManager.sharedInstance.logUserTappedFirstAvailableVoiceCall();

            if(Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                Intent intent = new Intent(getContext(), VideoActivity.class);
                Bundle extras = new Bundle();
                extras.putBoolean("is_video_call", false);

                intent.putExtras(extras);
                startActivity(intent);
            }
            else {
                Util.showToastMsg(getContext(), "Please make sure your device is connected with internet.");
            }
        }
    }

    private void makeVideoCall(){
        // Mirrors makeVoiceCall, with the video-availability flag and is_video_call set to true.
        showFlutterSurveyScreen = true;
        if( selectedUser != null) {
            if( selectedUser.isAvailableVideoCall()) {
                if(Utilities.getUserAvailability(selectedUser)) {

                    if(Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                        Intent intent = new Intent(getContext(), VideoActivity.class);
                        Bundle extras = new Bundle();
                        extras.putBoolean("is_video_call", true);
                        extras.putParcelable("participantUser", selectedUser);

                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                    else {
                        Util.showToastMsg(getContext(), "Please make sure your device is connected with internet.");
                    }
                }
                else{
                    Util.showToastMsg(getContext(), "User is not available at this time");
                }
            } else{
                Util.showToastMsg(getContext(), "User is not available at Video Call");
            }
        }
        else {
            AnalyticsManager.sharedInstance.logUserTappedFirstAvailableVideoCall();

            if(Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                Intent intent = new Intent(getContext(), VideoActivity.class);
                Bundle extras = new Bundle();
                extras.putBoolean("is_video_call", true);

                intent.putExtras(extras);
                startActivity(intent);
            }
            else {
                Util.showToastMsg(getContext(), "Please make sure your device is connected with internet.");
            }
        }
    }

    private void toggleFavorite(User user) {
        // Chooses the request from the user object's current flag. The success handler then flips
        // that flag, so the next tap sends the opposite request.
        boolean isFavorite = user.isFavorite();
        if (isFavorite) {
            removeFavorite(user);
        }
        else {
            addFavorite(user);
        }
    }

    private void getFilter() {
        Intent intent = new Intent(getContext(), FiltersActivity.class);
        // Request code 101 is matched in onActivityResult to apply the chosen filters.
        startActivityForResult(intent, 101);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // The result carries the filter summary string. The filter values themselves are read
            // from preferences when the user list is fetched.
            String filterResult = data.getStringExtra("filterResult");

            setFiltersValues(filterResult);

            // The reload is posted with no delay to run after this callback returns. It is skipped
            // when a user-list request is already in flight.
            if(!isGettingUserList)
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (mGoogleMap != null) {
                            progressBar.show();
                            hitAvailableAmbassadorsRequest();
                        }
                    }
                }, 0);
        }
    }

    private void goToSettings() {
        Intent intent = new Intent(getContext(), SettingsActivity.class);
        startActivity(intent);
    }

    private void cancelGlideDownloads() {
        // Clearing each target cancels its load, so a photo that arrives later doesn't set an icon
        // on a marker removed by mGoogleMap.clear. The list is emptied afterwards.
        RequestManager requestManager = Glide.with(this);
        for (Target target : this.glideTargets)
            requestManager.clear(target);

        this.glideTargets.clear();
    }

    private void addMarkersOnMap(List<User> users) {

        // Pixel sizes for the photo square inside the pin and its offset from the pin's top-left
        // corner.
        int mapPinPhotoInset = getResources().getDimensionPixelSize(R.dimen.map_pin_photo_inset);
        int mapPinPhotoDiameter = getResources().getDimensionPixelSize(R.dimen.map_pin_photo_diameter);

        for (final User user : users) {
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(user.getLat(), user.getLng()));
            final Marker marker = mGoogleMap.addMarker(options);
            // The user object is stored on the marker. onMarkerClick reads it back to learn which
            // person was tapped.
            marker.setTag(user);

            // Pin color follows support-giving ambassador status, not ambassador status alone.
            boolean isAmbassador = (user.isAmbassador() && user.getAmbassador().canGiveSupport());
            String profilePic = user.getProfilePic();
            if (profilePic != null && ! profilePic.equals("")) {
                int pinResourceId = isAmbassador ? R.drawable.ic_pin_ambassador_photo : R.drawable.ic_pin_user_photo;
                // A plain photo-pin icon is set at once. The composited photo replaces it when
                // Glide delivers the bitmap.
                marker.setIcon(BitmapDescriptorFactory.fromResource(pinResourceId));

                // Glide is asked for a centre-cropped bitmap at the photo diameter, and the source
                // data is cached on disk.
                RequestOptions requestOptions = new RequestOptions()
                        .override(mapPinPhotoDiameter)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.DATA);

                Target<Bitmap> target = Glide.with(this)
                        .asBitmap()
                        .load(profilePic)
                        .apply(requestOptions)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                // The fragment may have been detached by the time the bitmap
                                // arrives. Then there is no context, and the marker keeps its
                                // plain icon.
                                Context context = ConnectFragment.this.getContext();
                                if (context == null)
                                    return;

                                Drawable drawable = ContextCompat.getDrawable(context, pinResourceId);
                                if (drawable == null)
                                    return;

                                int width = drawable.getIntrinsicWidth();
                                int height = drawable.getIntrinsicHeight();
                                drawable.setBounds(new Rect(0, 0, width, height));

                                // resize scales the photo so its shorter side fills the diameter,
                                // and getCircularBitmap then cuts a circle from its top-left
                                // square.
                                Bitmap circleBitmap = getCircularBitmap(resize(resource, mapPinPhotoDiameter, mapPinPhotoDiameter));

                                // The marker bitmap is the pin drawable's intrinsic size. The pin
                                // is drawn first and the photo over it.
                                Bitmap markerBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(markerBitmap);
                                drawable.draw(canvas);
                                // The photo lands in a square offset by the inset. With an inset
                                // of 4 and a diameter of 40, the rect is (4, 4, 44, 44).
                                canvas.drawBitmap(circleBitmap, null, new Rect(mapPinPhotoInset, mapPinPhotoInset, mapPinPhotoInset + mapPinPhotoDiameter, mapPinPhotoInset + mapPinPhotoDiameter), new Paint(Paint.ANTI_ALIAS_FLAG));

                                marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
                            }
                        });

                // Kept so that cancelGlideDownloads can cancel pending photo loads before the
                // markers are cleared.
                this.glideTargets.add(target);
            }
            else {
                // No photo, so use the default pin
                int resourceId = isAmbassador ? R.drawable.ic_pin_ambassador_default : R.drawable.ic_pin_user_default;
                marker.setIcon(BitmapDescriptorFactory.fromResource(resourceId));
            }
        }

        // Each finished marker load is a point where a pending survey may be fetched and shown.
        checkForShowingFlutterScreen();
    }

    private Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        // A zero or negative size returns the image unscaled.
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            // Keeps the aspect ratio and fills both bounds. A 200×100 image into 50×50 has a ratio
            // of 2, which is not below the bounds' ratio of 1, so the width becomes 50·2 = 100,
            // giving 100×50. A 100×200 image gives 50×100.
            if (ratioMax > ratioBitmap) {
                finalHeight = (int) ((float)maxWidth / ratioBitmap);
            } else {
                finalWidth = (int) ((float)maxHeight * ratioBitmap);
            }
            image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
            return image;
        } else {
            return image;
        }
    }

    public Bitmap getCircularBitmap(Bitmap bitmap) {
        Bitmap output;

        // The output is a square the size of the shorter side. A 100×50 input gives a 50×50
        // output.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            output = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        float r = 0;

        // The radius is half the shorter side, computed in integer division before widening. A
        // width of 51 gives 25, not 25.5.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            r = bitmap.getHeight() / 2;
        } else {
            r = bitmap.getWidth() / 2;
        }

        paint.setAntiAlias(true);
        // The canvas is cleared to transparent, then a solid circle is painted as a mask.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(r, r, r, paint);

        // SRC_IN keeps source pixels only where the circle was drawn. The bitmap is drawn at its
        // own size, so only its top-left square inside the circle survives.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mGoogleMap.setOnMarkerClickListener(this);
        // A tap on empty map clears any selection.
        mGoogleMap.setOnMapClickListener(latLng -> {
            if (selectedUser != null)
                deselectUser();
        });

        // Don't allow zooming in beyond level 9
        mGoogleMap.setMaxZoomPreference(9.0f);

        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);

        // The camera is placed before any users load, so the map shows the right area even if the
        // request fails.
        zoomMapToUserLocationOrDefault();

        try {
            // The first user-list request waits 2000 ms after the map is ready. It is skipped if
            // another request already started.
            if (!isGettingUserList)
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (mGoogleMap != null) {
                            progressBar.show();
                            hitAvailableAmbassadorsRequest();
                        }
                    }
                }, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                Log.d(TAG, "Map Loaded");
            }
        });
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        User currentUser = Util.getUserData();
        // While the waiting-room panel is anything but closed, a support-giving ambassador's
        // marker taps don't change the selection. Returning false still lets the map apply its
        // default marker behavior.
        if (currentUser.isAmbassador() && currentUser.getAmbassador().canGiveSupport() && chatWaitingRoomLayout.getHeight() != chatWaitingRoomLayoutInitialHeight)
            return false;

        User user = (User)marker.getTag();

        // A second tap on the selected pin, judged by User.equals, deselects it.
        if (selectedUser != null && selectedUser.equals(user)) {
            deselectUser();
        }
        else {
            selectedUser = user;

            contactOptionsLayout.setVisibility(View.VISIBLE);
            contactDetailsLayout.setVisibility(View.VISIBLE);
            contactFirstAvailableAmbassadorTextView.setVisibility(View.GONE);

            // The selected state turns the contact bar yellow with orange text, icons and
            // dividers. deselectUser restores white on blue.
            int textColor = ContextCompat.getColor(getActivity(), R.color.contact_detail_header_orange);
            applyTextViewTextAndDrawableColor(btnSMS, textColor);
            applyTextViewTextAndDrawableColor(btnCall, textColor);
            applyTextViewTextAndDrawableColor(btnVideo, textColor);

            contactTextCallDividerView.setBackgroundColor(textColor);
            contactCallVideoDividerView.setBackgroundColor(textColor);
            contactOptionsLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.contact_detail_header_yellow));

            // Tapping one's own pin hides the contact options and the favorite button, matched by
            // user id.
            if (currentUser.getId() == selectedUser.getId())
                contactOptionsLayout.setVisibility(View.GONE);
            else
                contactOptionsLayout.setVisibility(View.VISIBLE);

            if (currentUser.getId() != selectedUser.getId())
                favoriteButton.setVisibility(View.VISIBLE);
            else
                favoriteButton.setVisibility(View.GONE);

            showUserDetail(user);
        }

        // Returning false lets the map also apply its default marker handling, which is to center
        // on the marker and show its info window.
        return false;
    }

    private void showUserDetail(User user) {
        Integer age = Util.getAge(user);
        // A null age leaves the age field with no text.
        String ageString = age != null ? String.valueOf(age) : null;

        tvPinAge.setText(ageString);
        tvPinComponent.setText(user.getComponent());
        tvPinMos.setText(user.getMos());
        if (user.getName() != null && !user.getName().isEmpty())
            tvPinName.setText(user.getName());
        else
            tvPinName.setText(user.getUserName());
        tvPinService.setText(user.getService());
        tvPinVeteran.setText(user.getVeteran());

        if (user.getAcademy() != null) {
            // Only a four-character graduating class is shortened. Its last two characters follow
            // an apostrophe after the academy name, and any other length shows the academy alone.
            if (user.getGraduatingClass() != null && user.getGraduatingClass().length() == 4)
                tvPinAcademy.setText(user.getAcademy() + " '" + user.getGraduatingClass().substring(2));
            else
                tvPinAcademy.setText(user.getAcademy());
        }
        else
            tvPinAcademy.setText(null);

        // Set border color based on user or ambassador
        boolean isAmbassador = (user.isAmbassador() && user.getAmbassador().canGiveSupport());
        // Blue marks support-giving ambassadors and orange everyone else. The same rule is used
        // for pins and for the favorite button.
        int borderColorId = isAmbassador ? R.color.oz_blue : R.color.oz_orange;
        int borderColor = ContextCompat.getColor(getContext(), borderColorId);
        ivProfileImage.setBorderColor(borderColor);

        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .dontAnimate();

        String profilePic = user.getProfilePic();
        // An empty photo URL gets the missing-profile drawable for the person's role instead.
        if (profilePic != null && !profilePic.equals("")) {
            Glide.with(getActivity()).load(user.getProfilePic()).apply(options).into(ivProfileImage);
        }
        else {
            // No photo, so use the missing-profile placeholder
            int resourceId = isAmbassador ? R.drawable.ic_profile_missing_ambassador : R.drawable.ic_profile_missing_user;
            Glide.with(getActivity()).load(resourceId).apply(options).into(ivProfileImage);
        }

        updateFavoriteButtonStyle(user);
    }

    private void updateFavoriteButtonStyle(@NonNull User favorite) {
        boolean isAmbassador = favorite.isAmbassador() && favorite.getAmbassador().canGiveSupport();

        // Favorited shows a white icon on a filled background, and unfavorited shows a
        // role-colored icon on the outlined background.
        if (favorite.isFavorite()) {
            int color = Color.WHITE;
            favoriteButton.setColorFilter(color);

            int backgroundResourceId = isAmbassador ? R.drawable.bg_favorited_ambassador : R.drawable.bg_favorited_user;
            favoriteButton.setBackgroundResource(backgroundResourceId);
        }
        else {
            int colorResourceId = isAmbassador ? R.color.oz_blue : R.color.oz_orange;
            int color = ContextCompat.getColor(getContext(), colorResourceId);
            favoriteButton.setColorFilter(color);

            int backgroundResourceId = isAmbassador ? R.drawable.bg_unfavorited_ambassador : R.drawable.bg_unfavorited_user;
            favoriteButton.setBackgroundResource(backgroundResourceId);
        }
    }

    private void deselectUser() {
        selectedUser = null;
        // Reapplies the role layout, which resets the contact bar's visibility for the current
        // role before the colors return to their defaults.
        configureAmbassadorRole();
        contactDetailsLayout.setVisibility(View.GONE);
        contactFirstAvailableAmbassadorTextView.setVisibility(View.VISIBLE);

        int defaultTextColor = Color.WHITE;
        applyTextViewTextAndDrawableColor(btnSMS, defaultTextColor);
        applyTextViewTextAndDrawableColor(btnCall, defaultTextColor);
        applyTextViewTextAndDrawableColor(btnVideo, defaultTextColor);

        contactTextCallDividerView.setBackgroundColor(defaultTextColor);
        contactCallVideoDividerView.setBackgroundColor(defaultTextColor);
        contactOptionsLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.contact_detail_header_blue));
    }

    private void applyTextViewTextAndDrawableColor(TextView textView, int color) {
        textView.setTextColor(color);

        // Compound drawables are tinted too, so the button icons match the text color. Empty
        // drawable slots are skipped.
        for (Drawable drawable : textView.getCompoundDrawables())
            if (drawable != null)
                drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    private void hitTwilioChatTokenRequest() {
        // Offline, only a toast is shown and no token request is sent.
        if (!Util.isConnectingToInternet(getContext())) {
            Util.showToastMsg(getContext(), "Please make sure your device is connected with internet.");
        } else {

            String accessToken = Utilities.getInstance(getContext()).getStringPreferences("userAccessToken");
            this.twilioIdentity = Utilities.getInstance(FacebookSdk.getApplicationContext()).getStringPreferences("twilioIdentity");

            AppController.getApiService().getTwilioChatToken(accessToken, twilioIdentity).enqueue(new Callback<TwilioChatTokenResponse>() {
                @Override
                public void onResponse(@NotNull Call<TwilioChatTokenResponse> call, @NotNull Response<TwilioChatTokenResponse> response) {
                    // The shared dialog is dismissed on every response, whether or not this
                    // request showed it.
                    progressBar.dismiss();
                    int statusCode = response.code();

                    if (statusCode == 401)
                        Util.showToastMsg(FacebookSdk.getApplicationContext(), FacebookSdk.getApplicationContext().getString(R.string.error_unauthorized));
                    else
                        try {
                            // Besides the HTTP status, the body carries its own response code. A
                            // missing body or token throws here and falls to the generic message.
                            if (response.body().getResponseCode() == StatusCode.SUCCESS) {
                                twilioAccessToken = response.body().getChatToken().getTwilioChatToken();
                                Utilities.getInstance(FacebookSdk.getApplicationContext()).saveStringPreferences("twilioAccessToken", twilioAccessToken);
                            } else {
                                Util.showToastMsg(FacebookSdk.getApplicationContext(), response.body().getMessage());
                            }
                        } catch (Exception e) {
                            Util.showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong");
                        }
                }

                @Override
                public void onFailure(@NotNull Call<TwilioChatTokenResponse> call, @NotNull Throwable t) {
                    progressBar.dismiss();
                    Util.showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong, server not responding");
                }
            });
        }
    }

    /**
     * Same request as the overload above. On success it goes on to fetch the chat channel, so it
     * needs selectedUser to be set.
     */
    private void hitTwilioChatTokenRequest(String isAlreadyLogin){

        if (!Util.isConnectingToInternet(getContext())) {
            Util.showToastMsg(getContext(), "Please make sure your device is connected with internet.");
        }
        else {

            String accessToken = Utilities.getInstance(getContext()).getStringPreferences("userAccessToken");
            this.twilioIdentity = Utilities.getInstance(FacebookSdk.getApplicationContext()).getStringPreferences("twilioIdentity");

            AppController.getApiService().getTwilioChatToken(accessToken, twilioIdentity).enqueue(new Callback<TwilioChatTokenResponse>() {
                @Override
                public void onResponse(@NotNull Call<TwilioChatTokenResponse> call, @NotNull Response<TwilioChatTokenResponse> response) {

                    progressBar.dismiss();
                    int statusCode = response.code();

                    if (statusCode == 401)
                        Util.showToastMsg(FacebookSdk.getApplicationContext(), FacebookSdk.getApplicationContext().getString(R.string.error_unauthorized));
                    else {
                        try {
                            if (response.body().getResponseCode() == StatusCode.SUCCESS) {
                                twilioAccessToken = response.body().getChatToken().getTwilioChatToken();
                                Utilities.getInstance(FacebookSdk.getApplicationContext()).saveStringPreferences("twilioAccessToken", twilioAccessToken);
                                // The token is stored first, so a later sendSMS finds it and skips
                                // this request.
                                hitTwilioChatChannelRequest();
                            } else {
                                Util.showToastMsg(FacebookSdk.getApplicationContext(), response.body().getMessage());
                            }
                        } catch (Exception e) {
                            progressBar.dismiss();
                            Util.showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong");
                        }
                    }
                }

                @Override
                public void onFailure(@NotNull Call<TwilioChatTokenResponse> call, @NotNull Throwable t) {
                    Util.showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong, server not responding");
                    progressBar.dismiss();
                }
            });
        }
    }

    private void hitTwilioChatChannelRequest() {
        if (!Util.isConnectingToInternet(getContext())) {
            Util.showToastMsg(getContext(), "Please make sure your device is connected with internet.");
        }
        else {
            String accessToken = Utilities.getInstance(getContext()).getStringPreferences("userAccessToken");
            // Reads the selected user's id before any request, so callers must set selectedUser
            // first.
            int participantUserId = selectedUser.getId();
            this.twilioIdentity = Utilities.getInstance(FacebookSdk.getApplicationContext()).getStringPreferences("twilioIdentity");

            AppController.getApiService().getTwilioChatChannel(accessToken,String.valueOf(participantUserId)).enqueue(new Callback<TwilioChatChannelResponse>() {
                @Override
                public void onResponse(@NotNull Call<TwilioChatChannelResponse> call, @NotNull Response<TwilioChatChannelResponse> response) {
                    progressBar.dismiss();

                    int statusCode = response.code();

                    if (statusCode == 401)
                        Util.showToastMsg(FacebookSdk.getApplicationContext(), FacebookSdk.getApplicationContext().getString(R.string.error_unauthorized));
                    else {
                        try {
                            if (response.body().getResponseCode() == StatusCode.SUCCESS) {
                                // The channel is stored before startChatActivity reads it for the
                                // intent extras.
                                twilioChatChannel = response.body().getTwilioChatChannel();

                                startChatActivity();

                            } else {
                                Util.showToastMsg(FacebookSdk.getApplicationContext(), response.body().getMessage());
                            }
                        } catch (Exception e) {
                            Util.showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong");
                        }
                    }
                }

                @Override
                public void onFailure(@NotNull Call<TwilioChatChannelResponse> call, @NotNull Throwable t) {
                    progressBar.dismiss();
                    Util.showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong, server not responding");
                }
            });
        }
    }

    private void addFavorite(final User user) {
        if (!Util.isConnectingToInternet(getContext())) {
            Util.showToastMsg(getContext(), "Please make sure your device is connected with internet.");
        }
        else {
            // Shows the shared dialog only if nothing else has it open, avoiding a second show on
            // the same dialog.
            if (! progressBar.isShowing())
                progressBar.show();

            String accessToken = Utilities.getInstance(getContext()).getStringPreferences("userAccessToken");
            AppController.getApiService().addFavoriteUser(accessToken, user.getId()).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(@NotNull Call<Void> call, @NotNull Response<Void> response) {
                    progressBar.dismiss();

                    int statusCode = response.code();

                    // 401 and 5xx statuses get their own messages. Any other unsuccessful status
                    // gets the generic one.
                    if (statusCode == 401) {
                        Util.showToastMsg(FacebookSdk.getApplicationContext(), FacebookSdk.getApplicationContext().getString(R.string.error_unauthorized));
                    } else if (statusCode >= 500) {
                        Util.showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong, server not responding");
                    } else if (response.isSuccessful()) {
                        // toggleFavorite() passed selectedUser, so user is the selection's object
                        // (which may be cleared by now), and the style below sees the new flag.
                        // The map is then reloaded so the pins reflect the change.
                        user.setFavorite(true);

                        Util.showToastMsg(getActivity(), getString(R.string.added_favourite));
                        updateFavoriteButtonStyle(user);

                        // Pending photo loads are cancelled and all markers removed before the
                        // reload, so pins from the old list don't stay alongside the new ones.
                        cancelGlideDownloads();
                        mGoogleMap.clear();

                        // The list is reloaded only if no other user-list request is in flight.
                        // Otherwise the map stays empty until that request's response redraws it.
                        if (!isGettingUserList)
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (mGoogleMap != null) {
                                        progressBar.show();
                                        hitAvailableAmbassadorsRequest();
                                    }
                                }
                            }, 0);
                    } else  {
                        Util.showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong");
                    }
                }

                @Override
                public void onFailure(@NotNull Call<Void> call, @NotNull Throwable t) {
                    progressBar.dismiss();
                    Util.showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong, server not responding");
                }
            });
        }
    }

    private void removeFavorite(final User user) {
        if (!Util.isConnectingToInternet(getContext())) {
            Util.showToastMsg(getContext(), "Please make sure your device is connected with internet.");
        }
        else {
            if (! progressBar.isShowing())
                progressBar.show();

            String accessToken = Utilities.getInstance(getContext()).getStringPreferences("userAccessToken");
            AppController.getApiService().removeFavoriteUser(accessToken, user.getId()).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(@NotNull Call<Void> call, @NotNull Response<Void> response) {
                    progressBar.dismiss();

                    int statusCode = response.code();

                    if (statusCode == 401) {
                        Util.showToastMsg(FacebookSdk.getApplicationContext(), FacebookSdk.getApplicationContext().getString(R.string.error_unauthorized));
                    } else if (statusCode >= 500) {
                        Util.showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong, server not responding");
                    } else if (response.isSuccessful()) {
                        // Mirrors addFavorite: it clears the flag, restyles the button from it and
                        // redraws the map.
                        user.setFavorite(false);

                        Util.showToastMsg(getActivity(), getString(R.string.removed_favourite));
                        updateFavoriteButtonStyle(user);

                        cancelGlideDownloads();
                        mGoogleMap.clear();

                        if (!isGettingUserList)
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (mGoogleMap != null) {
                                        progressBar.show();
                                        hitAvailableAmbassadorsRequest();
                                    }
                                }
                            }, 0);
                    } else  {
                        Util.showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong");
                    }
                }

                @Override
                public void onFailure(@NotNull Call<Void> call, @NotNull Throwable t) {
                    progressBar.dismiss();
                    Util.showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong, server not responding");
                }
            });
        }
    }

    private void zoomMapToUserLocationOrDefault() {
        if (mGoogleMap != null) {
            // Center on the specified location
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(userLocation.getLatitude(), userLocation.getLongitude())));

            // The provider gives the first choice, and a coordinate check then overrides it. Both
            // coordinates differing from the fallback values gives zoom 10. Otherwise the provider
            // rule stands, so a geocoded location that kept the default provider and shares one
            // coordinate with the fallback stays at zoom 3.
            int zoomLevel = userLocation.getProvider().equals(DEFAULT_LOCATION_PROVIDER) ? zoomDefault : zoom;

            // Only the fallback coordinates keep the wide default zoom
            if (userLocation.getLatitude() != 36.2376974 && userLocation.getLongitude() != -104.2662657)
                zoomLevel = zoom;

            // The camera jumps to the center and then animates to the zoom level.
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
        }
    }

    /**
     * True from the start of a user-list request until a response, a failure or the offline check
     * clears it. The deferred reload callers skip their request while it is set.
     */
    private boolean isGettingUserList = false;
    /**
     * Glide targets for photo loads still tied to current markers. They are added in
     * addMarkersOnMap and emptied by cancelGlideDownloads.
     */
    private List<Target> glideTargets = new ArrayList<>();

    private void hitAvailableAmbassadorsRequest() {
        // Set before the connectivity check so that callers posted meanwhile see the request as
        // started.
        isGettingUserList = true;
        if (!Util.isConnectingToInternet(getActivity())) {
            // No request goes out, so the flag and the caller's dialog are cleared here.
            isGettingUserList = false;
            // Callers show the dialog before calling, so the offline path hides it here.
            progressBar.hide();
            Util.showToastMsg(getActivity(), "Please make sure your device is connected with internet.");
        }
        else {
            Utilities utils = Utilities.getInstance(getActivity());
            String filterUserType = utils.getStringPreferences("filterUserType");
            String filterMemberType = utils.getStringPreferences("filterMemberType");
            String filterService = utils.getStringPreferences("filterService");
            String filterVeteran = utils.getStringPreferences("filterVeteran");
            String filterMos = utils.getStringPreferences("filterMos");
            String filterDistance = utils.getStringPreferences("filterDistance");
            String filterAge = utils.getStringPreferences("filterAge");
            String filterGender = utils.getStringPreferences("filterGender");
            String filterComponent = utils.getStringPreferences("filterComponent");
            String filterAcademy = utils.getStringPreferences("filterAcademy");
            String filterGraduatingClass = utils.getStringPreferences("filterGraduatingClass");
            String filterRotcProgram = utils.getStringPreferences("filterROTCProgram");

            // The current time in seconds, sent as a string.
            long currentTimeLong = Utilities.getCurrentTimeInSeconds();
            // Sent with the weekday so the server can judge availability at the current time.
            String currentTime = currentTimeLong + "";
            String weekDay = Utilities.getCurrentDay();

            String accessToken = utils.getStringPreferences("userAccessToken");

            // Coordinates go as strings built by concatenation. The filters are sent as stored,
            // without conversion.
            AppController.getApiService().getAvailableUsers(accessToken,
                    userLocation.getLatitude() + "",
                    userLocation.getLongitude() + "",
                    filterMemberType,
                    filterService,
                    filterVeteran,
                    filterMos,
                    filterDistance,
                    filterAge,
                    filterGender,
                    filterComponent,
                    currentTime,
                    weekDay,
                    filterUserType,
                    filterAcademy,
                    filterGraduatingClass,
                    filterRotcProgram).enqueue(new Callback<List<User>>() {
                @Override
                public void onResponse(@NotNull Call<List<User>> call, @NotNull Response<List<User>> response) {

                    List<User> usersList = response.body();
                    ResponseBody errorBody = response.errorBody();
                    int statusCode = response.code();
                    // The flag and the dialog are cleared before any branch, so a rejected
                    // response still allows later reloads.
                    isGettingUserList = false;
                    progressBar.hide();

                    // On 401 or 5xx the existing markers are kept and no zoom happens. Other
                    // statuses clear the map first.
                    if (statusCode == 401) {
                        Util.showToastMsg(FacebookSdk.getApplicationContext(), FacebookSdk.getApplicationContext().getString(R.string.error_unauthorized));
                    } else if (statusCode >= 500) {
                        Util.showToastMsg(getActivity(), "Something went wrong, server not responding");
                    } else {
                        // Clearing comes before adding, so a successful response replaces the
                        // whole pin set.
                        if (mGoogleMap != null) {
                            cancelGlideDownloads();
                            mGoogleMap.clear();
                        }

                        zoomMapToUserLocationOrDefault();

                        // Markers are added only for a successful response with a body. Otherwise
                        // the parsed error text is shown, or the generic message.
                        if (response.isSuccessful() && usersList != null) {
                            addMarkersOnMap(usersList);
                        } else if (errorBody != null) {
                            Error error = Error.fromErrorBody(errorBody);
                            if (error != null)
                                Util.showToastMsg(FacebookSdk.getApplicationContext(), error.getError());
                            else
                                Util.showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong");
                        } else {
                            Util.showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong");
                        }
                    }

                }

                @Override
                public void onFailure(@NotNull Call<List<User>> call, @NotNull Throwable t) {
                    // On failure the markers already on the map are kept. Only the camera is
                    // reset.
                    progressBar.dismiss();

                    // Couldn't get the available users, so still zoom the map on the specified location or the default
                    zoomMapToUserLocationOrDefault();

                    Util.showToastMsg(getActivity(), "Something went wrong, server not responding");
                    isGettingUserList = false;
                }
            });
        }
    }

    private void toggleAmbassadorRole() {
        User user = Util.getUserData();
        // Only ambassadors can switch between giving and getting support. Other users return
        // without a request.
        if (!user.isAmbassador())
            return;

        // The selection is cleared first because the contact bar's layout depends on the role that
        // is about to change.
        deselectUser();

        Ambassador ambassador = user.getAmbassador();
        // Both flags are inverted and sent as 1 or 0. An ambassador who gives but does not get
        // support sends 0 and 1.
        boolean canGiveSupport = !ambassador.canGiveSupport();
        boolean canGetSupport = !ambassador.canGetSupport();

        String accessToken = Utilities.getInstance(getContext()).getStringPreferences("userAccessToken");
        if (! progressBar.isShowing())
            progressBar.show();
        AppController.getApiService().updateAmbassador(accessToken, canGiveSupport ? 1 : 0, canGetSupport ? 1 : 0).enqueue(new Callback<User>() {
            @Override
            public void onResponse(@NotNull Call<User> call, @NotNull Response<User> response) {
                progressBar.dismiss();

                User user = response.body();
                ResponseBody errorBody = response.errorBody();
                int statusCode = response.code();

                if (statusCode == 401) {
                    Util.showToastMsg(FacebookSdk.getApplicationContext(), FacebookSdk.getApplicationContext().getString(R.string.error_unauthorized));
                } else if (statusCode >= 500) {
                    Util.showToastMsg(getActivity(), "Something went wrong, server not responding");
                } else if (response.isSuccessful() && user != null) {
                    // The server's user replaces the stored one, so configureAmbassadorRole and
                    // setFiltersValues read the new role.
                    Util.setUserData(user);

                    // Logs true when the ambassador has switched to getting support.
                    AnalyticsManager.sharedInstance.logAmbassadorToggledUserMode(!user.getAmbassador().canGiveSupport());

                    configureAmbassadorRole();

                    // The default audience label depends on role, so it is recomputed after the
                    // switch.
                    String filterResult = Utilities.getInstance(getActivity()).getStringPreferences("filterResult");
                    setFiltersValues(filterResult);

                    // The map is reloaded because the audience depends on the role.
                    if (! isGettingUserList) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (mGoogleMap != null) {
                                    progressBar.show();
                                    hitAvailableAmbassadorsRequest();
                                }
                            }
                        }, 0);
                    }
                }
                else if (errorBody != null) {
                    Error error = Error.fromErrorBody(errorBody);
                    if (error != null)
                        Util.showToastMsg(FacebookSdk.getApplicationContext(), error.getError());
                    else
                        Util.showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong");
                }
                else  {
                    Util.showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong");
                }
            }

            @Override
            public void onFailure(@NotNull Call<User> call, @NotNull Throwable t) {
                progressBar.dismiss();
                Util.showToastMsg(getActivity(), "Something went wrong, server not responding");
            }
        });
    }

    /**
     * Any chat broadcast just re-queries whether the current user is still waiting.
     */
    BroadcastReceiver chatMessageReceivedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAwaitingTextBadge();
        }
    };

    BroadcastReceiver locationUpdatedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a location extra is ignored.
            Location location = intent.getParcelableExtra("LOCATION_UPDATED_LOCATION_EXTRA");
            if (location == null)
                return;
            // The broadcast location replaces userLocation as a whole, provider included, so the
            // zoom choice follows whatever provider the sender set.
            ConnectFragment.this.userLocation = location;

            // The reload is skipped while another list request is running. The camera is still
            // moved below.
            if (!ConnectFragment.this.isGettingUserList)
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (mGoogleMap != null) {
                            progressBar.show();
                            hitAvailableAmbassadorsRequest();
                        }
                    }
                }, 0);

            zoomMapToUserLocationOrDefault();
        }
    };

    /**
     * The open height grows with the number of waiting users. Zero or one user gives 165dp, two
     * give 220dp, and three or more give 275dp, after which the list scrolls.
     */
    private int chatWaitingRoomLayoutOpenedHeight() {
        return (int) (chatWaitingRoomUsers.size() <= 1
                ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 165, getResources().getDisplayMetrics())
                : chatWaitingRoomUsers.size() == 2
                ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, getResources().getDisplayMetrics())
                : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 275, getResources().getDisplayMetrics()));
    }

    private void openChatWaitingRoom() {
        // Animates over 500 ms from the current params height, so a panel half-dragged to 120
        // moves straight to the full height.
        ValueAnimator animator = ValueAnimator.ofInt(chatWaitingRoomLayout.getLayoutParams().height, chatWaitingRoomLayoutOpenedHeight());
        animator.addUpdateListener(valueAnimator -> {
            int animatedValue = (int) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = chatWaitingRoomLayout.getLayoutParams();
            layoutParams.height = animatedValue;
            chatWaitingRoomLayout.setLayoutParams(layoutParams);
        });
        animator.setDuration(500);
        animator.start();

        // The header label fades out together with the panel's rise.
        currentlyServingAsAmbassadorLayout.animate().setDuration(500).alpha(0f);

        // Opening the panel clears any pin selection, since marker taps are ignored while it is
        // open.
        if (selectedUser != null)
            deselectUser();
    }

    private void closeChatWaitingRoom() {
        // Animates back down to the closed height and fades the header label in over the same 500
        // ms.
        ValueAnimator animator = ValueAnimator.ofInt(chatWaitingRoomLayout.getLayoutParams().height, chatWaitingRoomLayoutInitialHeight);
        animator.addUpdateListener(valueAnimator -> {
            int animatedValue = (int) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = chatWaitingRoomLayout.getLayoutParams();
            layoutParams.height = animatedValue;
            chatWaitingRoomLayout.setLayoutParams(layoutParams);
        });
        animator.setDuration(500);
        animator.start();

        currentlyServingAsAmbassadorLayout.animate().setDuration(500).alpha(1f);
    }

    private void updateChatWaitingRoomUsers() {
        String accessToken = Utilities.getInstance(getContext()).getStringPreferences("userAccessToken");
        AppController.getApiService().fetchUsersInChatWaitingRoom(accessToken).enqueue(new Callback<List<ChatWaitingRoomUser>>() {
            @Override
            public void onResponse(Call<List<ChatWaitingRoomUser>> call, Response<List<ChatWaitingRoomUser>> response) {
                int statusCode = response.code();

                if (statusCode == StatusCode.SUCCESS) {
                    // The count and the list both come from the body, which is only read after a
                    // success status.
                    chatWaitingRoomNumberWaitingTextView.setText(String.valueOf(response.body().size()));
                    // The list object is changed in place, and notifyDataSetChanged then redraws
                    // the rows.
                    chatWaitingRoomUsers.clear();
                    chatWaitingRoomUsers.addAll(response.body());
                    chatWaitingRoomAdapter.notifyDataSetChanged();

                    // A panel that is not closed is re-opened so its height moves to match the new
                    // user count.
                    if (chatWaitingRoomLayout.getLayoutParams().height != chatWaitingRoomLayoutInitialHeight)
                        openChatWaitingRoom();
                }
            }

            @Override
            public void onFailure(Call<List<ChatWaitingRoomUser>> call, Throwable t) {
                Log.e("error", t.toString());
            }
        });
    }

    /**
     * Each broadcast on this action fetches the current waiting-room list again.
     */
    BroadcastReceiver chatWaitingRoomUsersUpdatedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateChatWaitingRoomUsers();
        }
    };

    /**
     * Chat Waiting Room Adapter Click Listener
     */
    @Override
    public void onChatWaitingRoomUserClicked(int userId) {
        // Fetches the full user record, because the adapter passes only an id.
        String accessToken = Utilities.getInstance(getContext()).getStringPreferences("userAccessToken");
        AppController.getApiService().getUserWithId(accessToken, userId).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                int statusCode = response.code();
                if (statusCode == StatusCode.SUCCESS) {
                    // With the panel open, startChatActivity opens the chat even when this user is
                    // not available.
                    selectedUser = response.body();

                    // Open chat channel with selected user
                    hitTwilioChatChannelRequest();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.e("error", t.toString());
            }
        });

        // Logged when the row is tapped, whether or not the user fetch later succeeds.
        AnalyticsManager.sharedInstance.logChatWaitingRoomUserTapped();
    }
}
