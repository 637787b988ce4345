/*
 * Shows the user's favorite contacts in a tab and starts text chat, voice calls or video calls
 * with them. hitFavoriteRequest fetches the list from the API on every show of the tab and writes
 * it into favoritesList, which FavoritesAdapter shares. Chat takes up to two requests: with no
 * stored chat token, hitTwilioChatTokenRequest fetches and saves one. hitTwilioChatChannelRequest
 * then fetches the channel into twilioChatChannel, and startChatActivity hands it to ChatActivity.
 * Voice and video calls need no request and open VideoActivity after availability and connectivity
 * checks, differing only in the is_video_call extra.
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

import okhttp3.ResponseBody;

import org.altano.app.ApiResponse.TwilioChatChannelResponse;
import org.altano.app.ApiResponse.TwilioChatTokenResponse;
import org.altano.app.AppController;
import org.altano.app.R;
import org.altano.app.activities.EmergencyActivity;
import org.altano.app.activities.SettingsActivity;
import org.altano.app.adapters.FavoritesAdapter;
import org.altano.app.models.Error;
import org.altano.app.models.TwilioChatChannel;
import org.altano.app.models.User;
import org.altano.app.twilio.VideoActivity;
import org.altano.app.twilio.chat.ChatActivity;
import org.altano.app.utils.AnalyticsManager;
import org.altano.app.utils.StatusCode;
import org.altano.app.utils.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.altano.app.utils.Util.initTwilioChatClient;
import static org.altano.app.utils.Util.isConnectingToInternet;
import static org.altano.app.utils.Util.loadingDialog;
import static org.altano.app.utils.Util.showToastMsg;
import static org.altano.app.utils.Utilities.getUserAvailability;

public class FavoritesFragment extends Fragment  implements FavoritesAdapter.ClickListener, View.OnClickListener{

    /**
     * The adapter reads this same list, so it is refilled in place rather than replaced.
     */
    private final List<User> favoritesList = new ArrayList<>();
    private FavoritesAdapter mAdapter;
    private RecyclerView recyclerView;
    /**
     * One dialog created in onCreate serves every request: the list fetch and both chat steps show
     * it and dismiss it in their callbacks.
     */
    private Dialog progressBar;
    /**
     * Shown instead of the RecyclerView when a successful fetch returns no favorites.
     */
    private TextView tvRecordNotFound;
    private ImageView ivSetting,ivEmergencyCall;
    /**
     * Set by a successful channel response and read by startChatActivity right after; it holds the
     * most recent channel fetched, whichever user it was for.
     */
    private TwilioChatChannel twilioChatChannel;

    public FavoritesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls initTwilioChatClient with the application context from FacebookSdk on each
        // fragment creation, before the view and its chat buttons exist.
        initTwilioChatClient(FacebookSdk.getApplicationContext());
        progressBar = loadingDialog(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        // initializeToolbar must run first because initialize attaches listeners to ivSetting and
        // ivEmergencyCall, which only initializeToolbar assigns.
        initializeToolbar(view);
        initialize(view);
        // A pager may mark the tab visible before its view exists; the load then starts here.
        if (getUserVisibleHint()) {
            hitFavoriteRequest();
        }
        return view;
    }

    private void initialize(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.rvFavorites);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Passing this routes row taps and the chat, voice and video buttons back to this
        // fragment's ClickListener methods.
        mAdapter = new FavoritesAdapter(favoritesList, this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.scrollToPosition(0);
        tvRecordNotFound = view.findViewById(R.id.tv_record_not_found);
        ivEmergencyCall.setOnClickListener(this);
        ivSetting.setOnClickListener(this);
    }

    private void initializeToolbar(View view){
        TextView tvTitle = view.findViewById(R.id.tvToolbarTitle);
        tvTitle.setText(getString(R.string.title_favorite_tab));
        tvTitle.setVisibility(View.VISIBLE);
        ivSetting = view.findViewById(R.id.ivToolbarMenu);
        ivSetting.setVisibility(View.VISIBLE);
        ivEmergencyCall = view.findViewById(R.id.ivToolbarFilter);
        ivEmergencyCall.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the activities tab there is no first-time flag, so each call refetches; offline it
     * only shows a toast and leaves the current list.
     */
    private void hitFavoriteRequest() {
        if (!isConnectingToInternet(getContext())) {
            showToastMsg(getContext(), "Please make sure your device is connected with internet.");
            return;
        }

        progressBar.show();
        String accessToken = Utilities.getInstance(getContext()).getStringPreferences("userAccessToken");
        Call<List<User>> call = AppController.getApiService().getFavoriteUsers(accessToken);
        call.enqueue(new Callback<List<User>>() {

            @Override
            public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                progressBar.dismiss();
                List<User> userList = response.body();
                ResponseBody errorBody = response.errorBody();
                // Branch order matters: 401 and 5xx are handled before isSuccessful, so a server
                // error never reaches errorBody parsing; a 503, for example, shows the
                // not-responding message.
                if (response.code() == 401) {
                    showToastMsg(FacebookSdk.getApplicationContext(), FacebookSdk.getApplicationContext().getString(R.string.error_unauthorized));
                } else if (response.code() >= 500) {
                    showToastMsg(getActivity(), "Something went wrong, server not responding");
                } else if (response.isSuccessful() && userList != null) {
                    if (!favoritesList.isEmpty()) {
                        favoritesList.clear();
                    }
                    favoritesList.addAll(userList);
                    mAdapter.notifyDataSetChanged();
                    tvRecordNotFound.setVisibility(favoritesList.isEmpty() ? View.VISIBLE : View.GONE);
                    recyclerView.setVisibility(favoritesList.isEmpty() ? View.GONE : View.VISIBLE);
                } else if (errorBody != null) {
                    Error error = Error.fromErrorBody(errorBody);
                    if (error != null) {
                        showToastMsg(FacebookSdk.getApplicationContext(), error.getError());
                    } else {
                        showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong");
                    }
                } else {
                    showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong");
                }
            }

            @Override
            public void onFailure(Call<List<User>> call, Throwable error) {
                showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong, server not responding");
                progressBar.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(v == ivSetting){
            goToSettings();
        }
        if(v == ivEmergencyCall){
            startActivity(new Intent(getContext(), EmergencyActivity.class));
        }
    }

    private void goToSettings(){
        startActivity(new Intent(getContext(), SettingsActivity.class));
    }

    @Override
    public void onItemClicked(int position) {

    }

    @Override
    public void onItemLongClicked(int position) {

    }

    @Override
    public void onFavoriteChatButtonClick(ImageView photoImageView, User user, int position) {
        AnalyticsManager.sharedInstance.logUserTappedSendSmsToFavorite();
        if (user != null) {
            if (!user.isAvailableTextChat()) {
                showToastMsg(getContext(), "User is not available at Chat");
                return;
            }
            if (!getUserAvailability(user)) {
                showToastMsg(getContext(), "User is not available at this time");
                return;
            }
            // An empty stored twilioAccessToken sends the user through hitTwilioChatTokenRequest
            // first; once that stores a token, later chat taps go straight to the channel request.
            if (Utilities.getInstance(getContext()).getStringPreferences("twilioAccessToken").equals("")) {
                hitTwilioChatTokenRequest(user);
            } else {
                hitTwilioChatChannelRequest(user);
            }
        }
    }

    @Override
    public void onFavoriteVoiceCallButtonClick(ImageView photoImageView, User user, int position) {
        AnalyticsManager.sharedInstance.logUserTappedVoiceCallFavorite();
        if (user != null) {
            if (!user.isAvailableVoiceCall()) {
                showToastMsg(getContext(), "User is not available at Voice Call");
                return;
            }
            if (!getUserAvailability(user)) {
                showToastMsg(getContext(), "User is not available at this time");
                return;
            }

            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                Intent intent = new Intent(getContext(), VideoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_video_call", false);
                // The user travels as a Parcelable under participantUser, the same key
                // startChatActivity uses for ChatActivity.
                bundle.putParcelable("participantUser", user);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                showToastMsg(getContext(), "Please make sure your device is connected with internet.");

            }

        }

    }

    @Override
    public void onFavoriteVideoCallButtonClick(ImageView photoImageView, User user, int position) {
        AnalyticsManager.sharedInstance.logUserTappedVideoCallFavorite();
        if (user != null) {
            if (!user.isAvailableVideoCall()) {
                showToastMsg(getContext(), "User is not available at Video Call");
                return;
            }
            if (!getUserAvailability(user)) {
                showToastMsg(getContext(), "User is not available at this time");
                return;
            }

            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                Intent intent = new Intent(getContext(), VideoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_video_call", true);
                bundle.putParcelable("participantUser", user);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                showToastMsg(getContext(), "Please make sure your device is connected with internet.");
            }


        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Fetches again on every show, unlike the activities tab. Before the view exists,
        // onCreateView loads instead.
        if (isVisibleToUser && getView() != null) {
            hitFavoriteRequest();
        }
    }

    /**
     * Called only after a successful channel response, so twilioChatChannel holds that response's
     * channel when it is packed as chatData.
     */
    private void startChatActivity(User user) {
        if (user != null) {
            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                Intent intent = new Intent(getContext(), ChatActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("participantUser", user);
                bundle.putParcelable("chatData", twilioChatChannel);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                showToastMsg(getContext(), "Please make sure your device is connected with internet.");
            }
        }
    }

    private void hitTwilioChatChannelRequest(final User user) {
        // Checked here as well because this method is also reached from the token callback, not
        // only from the chat button.
        if (!isConnectingToInternet(getContext())) {
            showToastMsg(getContext(), "Please make sure your device is connected with internet.");
            return;
        }

        progressBar.show();
        String accessToken = Utilities.getInstance(getContext()).getStringPreferences("userAccessToken");
        // The numeric user ID is sent as its decimal text, so 42 becomes the string 42.
        int userId = user.getId();
        String uuid = "" + userId;
        Call<TwilioChatChannelResponse> call = AppController.getApiService().getTwilioChatChannel(accessToken, uuid);
        call.enqueue(new Callback<TwilioChatChannelResponse>() {
            @Override
            public void onResponse(Call<TwilioChatChannelResponse> call, Response<TwilioChatChannelResponse> response) {
                progressBar.dismiss();
                if (response.code() == 401) {
                    showToastMsg(FacebookSdk.getApplicationContext(), FacebookSdk.getApplicationContext().getString(R.string.error_unauthorized));
                } else {
                    try {
                        // Any non-success responseCode shows the body's message; a null body, as
                        // on non-2xx codes other than 401, throws into the catch.
                        if (response.body().getResponseCode() == StatusCode.SUCCESS) {
                            twilioChatChannel = response.body().getTwilioChatChannel();
                            startChatActivity(user);
                        } else {
                            showToastMsg(FacebookSdk.getApplicationContext(), response.body().getMessage());
                        }
                    } catch (Exception e) {
                        showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong");
                    }
                }
            }

            @Override
            public void onFailure(Call<TwilioChatChannelResponse> call, Throwable error) {
                // Nothing is stored or opened; twilioChatChannel keeps any earlier value.
                progressBar.dismiss();
                showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong, server not responding");
            }
        });
    }

    private void hitTwilioChatTokenRequest(final User user) {
        // Offline stops before the dialog is shown, so nothing needs dismissing.
        if (!isConnectingToInternet(getContext())) {
            showToastMsg(getContext(), "Please make sure your device is connected with internet.");
            return;
        }

        progressBar.show();
        String accessToken = Utilities.getInstance(getContext()).getStringPreferences("userAccessToken");
        String identity = Utilities.getInstance(FacebookSdk.getApplicationContext()).getStringPreferences("twilioIdentity");
        Call<TwilioChatTokenResponse> call = AppController.getApiService().getTwilioChatToken(accessToken, identity);
        call.enqueue(new Callback<TwilioChatTokenResponse>() {
            @Override
            public void onResponse(Call<TwilioChatTokenResponse> call, Response<TwilioChatTokenResponse> response) {
                progressBar.dismiss();
                // A 401 shows the unauthorized message and stops; no channel request follows.
                if (response.code() == 401) {
                    showToastMsg(FacebookSdk.getApplicationContext(), FacebookSdk.getApplicationContext().getString(R.string.error_unauthorized));
                } else {
                    try {
                        if (response.body().getResponseCode() == StatusCode.SUCCESS) {
                            String token = response.body().getChatToken().getTwilioChatToken();
                            // The token is saved before the channel request so the next chat tap
                            // skips this step; the channel request then reuses the same user.
                            Utilities.getInstance(FacebookSdk.getApplicationContext()).saveStringPreferences("twilioAccessToken", token);
                            hitTwilioChatChannelRequest(user);
                        } else {
                            showToastMsg(FacebookSdk.getApplicationContext(), response.body().getMessage());
                        }
                    } catch (Exception e) {
                        showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong");
                    }
                }
            }

            @Override
            public void onFailure(Call<TwilioChatTokenResponse> call, Throwable error) {
                // On failure no token is saved, so the next chat tap tries the token request
                // again.
                progressBar.dismiss();
                showToastMsg(FacebookSdk.getApplicationContext(), "Something went wrong, server not responding");
            }
        });
    }

}
