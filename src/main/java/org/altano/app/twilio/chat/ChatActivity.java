/*
 * Runs a one-to-one chat screen on the Twilio Chat SDK, with Rollbar error reports and a backend
 * API for tokens, consent, push notifications and chat forwarding. onCreate reads the launch
 * extras and may show a consent dialog, and each onResume calls startChat, which gets a chat token
 * and picks a channel. It then either opens that channel or creates it, and the client's
 * synchronization callback fetches, joins and loads the channel. A channel listener turns incoming
 * messages into list rows, while presence markers and auto-pilot action messages change state
 * instead of being shown. Shared state lives in fields: the channel and its lookup key,
 * myIdentity, the newest-first message list, and the sendNotification flag that presence markers
 * and typing events toggle. Two Handler timers offer a transfer a minute after the first send
 * unless the partner replies, and a hotline after a successful transfer.
 */
package org.altano.app.twilio.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rollbar.android.Rollbar;
import com.twilio.accessmanager.AccessManager;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelListener;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatClientListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Member;
import com.twilio.chat.Members;
import com.twilio.chat.Message;
import com.twilio.chat.StatusListener;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.altano.app.ApiResponse.CadetConsentResponse;
import org.altano.app.ApiResponse.TwilioChatNotificationResponse;
import org.altano.app.ApiResponse.TwilioChatTokenResponse;
import org.altano.app.AppController;
import org.altano.app.R;
import org.altano.app.activities.BaseActivity;
import org.altano.app.activities.EmergencyActivity;
import org.altano.app.adapters.ChatAdapter;
import org.altano.app.models.ChatMessage;
import org.altano.app.models.TwilioChatChannel;
import org.altano.app.models.User;
import org.altano.app.utils.AnalyticsManager;
import org.altano.app.utils.StatusCode;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Besides being the Activity, this class listens for clicks on the send, back and emergency views.
 * It also receives AccessManager events that refresh the chat token, and the adapter's callback
 * for a tap that asks to forward the chat.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener,
        AccessManager.Listener, AccessManager.TokenUpdateListener, ChatAdapter.TextForwardingMessageClickListener{

    private static final String TAG = ChatActivity.class.getName();
    /**
     * Chat token used to create the ChatClient and the AccessManager. It comes from the
     * twilioAccessToken preference or from a token request, and stays empty until one of those
     * runs.
     */
    private String accessToken = "";
    /**
     * Both client fields end up pointing at the client shared through AppController. createClient
     * returns early while chatClient is set, and onResume and initChat test mChatClient to decide
     * whether a client exists yet.
     */
    private ChatClient chatClient;
    private ChatClient mChatClient = null;
    private RecyclerView recyclerView;
    /**
     * The newest message sits at index 0, and initialize reverses the layout so index 0 is drawn
     * at the bottom. Sends and incoming messages insert at 0. A history load clears and refills
     * this same list object, which every adapter built in initialize shares.
     */
    private final List<ChatMessage> mChatMessageList = new ArrayList<>();
    private ChatAdapter mChatConversationAdapter;
    private TextView tvEmptyListMsg;
    private TextView tvType;
    private TextView btnSend;
    private EditText etMessageInput;
    /**
     * Identity of the signed-in chat user, taken from the client. It decides which messages count
     * as our own, both in the channel listener and in the adapter, and whether the member list
     * already contains us.
     */
    private String myIdentity = "";
    /**
     * Key passed to getChannel once the client synchronizes. It starts as a default name and may
     * become the channel_name extra, the name in chatData, the user's assistant SID in auto-pilot
     * mode, or the SID of a newly created channel. It is also saved to preferences and sent with
     * each push notification request.
     */
    private String CCChannel = "ABC_OZ_CHAT_3";
    /**
     * True means the channel already exists, so startChatWithToken opens it through
     * initTwilioChat; false makes it create one first. The negated value is also sent to the
     * backend in hookUpTwilioWithSID.
     */
    private boolean isChannelCreated = false;
    private AccessManager accessManager;
    private User participantUser;
    private TwilioChatChannel twilioChatChannel = null;
    /**
     * Unique name used when creating a channel, and as the fallback lookup when fetching by
     * CCChannel fails. It stays unset unless chatData or auto-pilot mode supplies it.
     */
    private String channelUniqueName;
    /**
     * Built in initChat, added to the channel in joinChannelIfNotAlreadyAMember and removed in
     * onPause, so the screen stops reacting to channel events while paused.
     */
    private ChannelListener mDefaultChannelListener;
    /**
     * Current channel. sendMessage and getLastMessages return early while it is null, so presence
     * markers sent before the first successful lookup go nowhere.
     */
    private Channel channel;
    private Dialog progressBar;
    /**
     * True while the partner is treated as away, and then each ordinary text sent also triggers a
     * push notification request. An online marker or a typing event from the partner sets it
     * false, and an offline marker sets it true.
     */
    private boolean sendNotification = true;
    private boolean isAutoPilot = false;
    /**
     * Backend user id of the chat partner, from participantUser or the receiver_id extra. The
     * consent, notification and waiting-room calls all send it.
     */
    private String receiverId;
    /**
     * Label for the partner's role, set in startChat; here it appears only in a log line.
     */
    private String secondChatMember;
    /**
     * Set from the show_cadet_consent extra; when true, onCreate shows the consent dialog without
     * asking the backend.
     */
    private boolean showCadetConsentDialog = false;
    /**
     * Set from the chatPartnerIsCadet extra; when true and the flag above is false, onCreate asks
     * the backend whether consent already exists.
     */
    private boolean chatPartnerIsCadet = false;
    private boolean userIsAmbassador;

    /**
     * Rollbar singleton taken in onCreate after init; the failure paths below report through it.
     */
    Rollbar rollbar;

    //handler for prompting to transfer chat if a reply is not received within a certain amount of time
    private Handler textForwardingPromptHander;

    /**
     * Last message of our own that the channel listener saw come back. promptForTextForwarding
     * compares it with the forwarding markers so that a repeated answer does not send the same
     * marker again.
     */
    private Message senderLastMessage;

    /**
     * Created only after a successful transfer. Like the forwarding handler, its pending callbacks
     * are removed in onPause and when a partner message arrives.
     */
    Handler hotlinePromptHander;


    /**
     * Prepares the window, error reporting, toolbar and launch extras. The chat itself starts
     * later, from onResume, which follows onCreate on every start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because the platform rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        setContentView(R.layout.activity_chat);

        // Reports go to the production environment and are tagged with the signed-in user's id,
        // user name and email, read from the stored user data.
        Rollbar.init(getApplicationContext(),
                getApplicationContext().getString(R.string.rollbar_token),
                "production");


        Rollbar.instance().setPersonData(String.valueOf(Util.getUserData().getId()),
                                                        Util.getUserData().getUserName(),
                                                        Util.getUserData().getEmail());

        rollbar = Rollbar.instance();

        setDefaultToolbar();

        showBackButton();

        ivToolbarBack.setOnClickListener(this);


        showEmergencyButton();

        tvToolbarEmergency.setOnClickListener(this);

        // Must run before the consent checks below, since it sets showCadetConsentDialog,
        // chatPartnerIsCadet and receiverId.
        getIntentData();

        userIsAmbassador = Util.getUserData().isAmbassador();

        // The extra forces the dialog, while a cadet partner without it triggers a backend check
        // that shows the dialog only when consent is missing. Neither path blocks setup, which
        // starts from onResume, so the dialog appears over the loading chat.
        if(showCadetConsentDialog){
            presentCadetConsent();
        } else if (chatPartnerIsCadet){
            showDialogIfThereIsNoConsent();
        }

    }

    /**
     * Asks the backend whether consent was given for receiverId, and shows the dialog unless it
     * was. An error status has no body, so the dialog shows. A network failure is only logged, and
     * the chat continues without the dialog.
     */
    private void showDialogIfThereIsNoConsent() {
        // Backend session token, stored apart from the chat token kept in twilioAccessToken.
        String oldToken = Utilities.getInstance(this).getStringPreferences("userAccessToken");

        AppController.getApiService().fetchCadetConsent(oldToken, receiverId)
                .enqueue(new Callback<CadetConsentResponse>() {
                    @Override
                    public void onResponse(Call<CadetConsentResponse> call, Response<CadetConsentResponse> response)
                    {

                        CadetConsentResponse cadetConsentResponse = response.body();
                        if (cadetConsentResponse == null || !cadetConsentResponse.getHasConsented()) {
                            presentCadetConsent();
                        }
                    }

                    @Override
                    public void onFailure(Call<CadetConsentResponse> call, Throwable t)
                    {
                        Log.d(TAG, "fetch isCadet call failure");
                        rollbar.error(t.getMessage() + " :: Error " +
                                "in onFailure in hit showDialogueIfNoConsent");

                    }
                });
    }

    /**
     * Dismisses the dialog, then records consent for receiverId on the backend. The outcome is
     * only logged and reported, and the chat goes on whether or not the call succeeds.
     */
    private void onAcceptCadetConsent (DialogInterface d) {

        d.dismiss();

        String oldToken = Utilities.getInstance(this).getStringPreferences("userAccessToken");

        AppController.getApiService().giveCadetConsent(oldToken, receiverId)
                .enqueue(new Callback<Void>()
                {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response)
                    {
                        Log.d(TAG, "Successful Consent Given to Cadet with userId of: "
                                    + receiverId);
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t)
                    {
                        Log.d(TAG, "Error: " + t.getMessage());
                        rollbar.error(t.getMessage() + " :: Error " +
                                "in onFailure in onAcceptCadetConsent");
                    }
                });

    }

    /**
     * Declining closes the chat screen without setting a result.
     */
    private void onDenyCadetConsent (DialogInterface d){
        d.dismiss();
        finish();
    }

    /**
     * Builds a cancelable dialog, so Back dismisses it without running either button and leaves
     * the chat open. The flag is cleared after showing; onCreate is the only place that reads it.
     */
    private void presentCadetConsent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle("Cadet Consent");
        builder.setMessage(
                    "The following message is from someone participating in a study that "
                    + "involves the chat log you are about to enter. Your text, voice, or"
                    + " video exchange with the participant may be observed by researchers"
                    + " for quality assurance purposes. Your personally identifying information"
                    + " will not be looked at by any party involved, nor will your side of the"
                    + " text chat conversation be used in the study. If you give your consent,"
                +   " please hit “yes” to continue with the conversation over this app. Otherwise,"
                + " please hit “no” and the chat will be moved on to the next available ambassador."
            );
        builder.setPositiveButton("yes", (d,id) -> onAcceptCadetConsent(d));
        builder.setNegativeButton("no", (d, id) -> onDenyCadetConsent(d));

        builder.create().show();

        showCadetConsentDialog = false;

    }

    /**
     * Runs on every onResume. It marks the user as on the chat screen, labels the partner's role
     * and makes a fresh loading dialog. It then continues with the stored chat token, or fetches
     * one first when none is stored; the fetching overload calls startChatWithToken on success.
     */
    private void startChat() {
        Utilities.getInstance(getApplicationContext()).saveBooleanPreferences("isUserOnChatScreen", true);

        if (userIsAmbassador) {
            secondChatMember = "User";
        } else {
            secondChatMember = "Ambassador";
        }

        // A new dialog object on each call; the show, hide and dismiss calls elsewhere act on
        // whichever was made last.
        progressBar = Util.loadingDialog(this);
        String token = Utilities.getInstance(getApplicationContext()).getStringPreferences("twilioAccessToken");
        // An empty preference value means no token has been saved yet.
        if (!token.equalsIgnoreCase("")) {
            Log.i(TAG, "Token Found, Not Empty");
            accessToken = token;
            startChatWithToken();
        } else {
            Log.i(TAG, "Token Found, Empty");
            hitTwilioChatTokenRequest("methodOverload");


        }
    }


    /**
     * Sets the toolbar title, chooses the channel, then takes either the open path or the create
     * path. Later sources win: chatData overrides the channel_name extra, and auto-pilot overrides
     * both. In auto-pilot with assistant SID S stored, CCChannel and channelUniqueName become S,
     * isChannelCreated is true, and initTwilioChat opens it. With no SID, channelUniqueName
     * becomes the user id and isChannelCreated keeps its earlier value, so a false value sends
     * setup to createChatClient.
     */
    private void startChatWithToken() {


        if (participantUser != null) {
            // Prefers the display name; a null or empty name falls back to the user name.
            if (participantUser.getName() != null && !participantUser.getName().isEmpty()) {
                setToolbarTitle("Chat with " + participantUser.getName());
            } else {
                setToolbarTitle("Chat with " + participantUser.getUserName());
            }
        }

        if (twilioChatChannel != null) {
            CCChannel = twilioChatChannel.getChannelUniqueName();
            channelUniqueName = CCChannel;
            isChannelCreated = twilioChatChannel.isChannelCreated();
        }

        if (isAutoPilot) {

            if (Util.getUserData().getAssistantSID1() != null) {
                CCChannel = Util.getUserData().getAssistantSID1();
                isChannelCreated = true;
                channelUniqueName = Util.getUserData().getAssistantSID1();
            } else {
                channelUniqueName = String.valueOf(Util.getUserData().getId());
            }
            setToolbarTitle("Chat with Objective Zero");
        }

        if (isChannelCreated) {
            initTwilioChat();
        } else {
            createChatClient();
        }

        //Save channel name into preferences
        Utilities.getInstance(getApplicationContext()).saveStringPreferences("channel_name", CCChannel);

    }


    /**
     * Marks the user as off the chat screen and sends the offline marker, so the partner's
     * listener shows Offline and turns notifications back on. The channel listener and both prompt
     * timers are then cleared. The forwarding handler field stays non-null afterward, so onClick
     * schedules no new forwarding prompt in this activity.
     */
    @Override
    protected void onPause() {

        try {
            //set view to status
            Utilities.getInstance(getApplicationContext()).saveBooleanPreferences("isUserOnChatScreen", false);
            // Inside the try, a failure to send the marker cannot stop the cleanup below.
            sendMessage("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserIsOfflineOnChat");
        } catch (Exception e) {
            Log.d(TAG, "Exception onPause: " + e.toString());
            rollbar.error(e,"Error With On Pause Method");
        }

        if (channel != null) {
            channel.removeListener(mDefaultChannelListener);
        }

        if(textForwardingPromptHander != null)
        {
            textForwardingPromptHander.removeCallbacksAndMessages(null);
        }

        if(hotlinePromptHander != null){
            hotlinePromptHander.removeCallbacksAndMessages(null);
        }


        super.onPause();

    }

    /**
     * The online marker goes out only when a client already exists, which is not yet the case on
     * the first resume; in that case markOnline sends it once setup completes. startChat then
     * reruns the whole setup on every resume.
     */
    @Override
    protected void onResume() {

        super.onResume();

        try {
            if (mChatClient != null) {
                // Save on shared preferences method of Setting Current state

                Utilities.getInstance(getApplicationContext()).saveBooleanPreferences("isUserOnChatScreen", true);

                sendMessage("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserIsOnlineOnChat");

            }
        } catch (Exception e) {
            Log.e(TAG, "Exception onResume: " + e.toString());
            rollbar.error(e,"Error With On Resume Method");
        }
        startChat();

    }


    /**
     * Reuses the client stored in AppController when one exists. Otherwise it creates one with the
     * region setting and stores it there so later setups reuse it. Either way the next step is
     * createChatChannel, and the loading dialog shown here is closed in createChatChannel or by
     * showInitializationError.
     */
    private void createChatClient() {

        progressBar.show();

        if (AppController.getInstance().getChatClient() != null) {
            // If ChatClient is already Initialized
            createChatChannel(AppController.getInstance().getChatClient());

        } else {

            ChatClient.Properties props = new ChatClient.Properties.Builder()
                    .setRegion("us1")
                    .createProperties();

            ChatClient.create(getApplicationContext(), accessToken, props, new CallbackListener<ChatClient>() {

                @Override
                public void onSuccess(ChatClient chatClient) {

                    Log.d(TAG, "BasicChatClient Created Success");
                    Log.d(TAG, "Channel Connect state" + chatClient.getConnectionState().name());
                    Log.d(TAG, "Channel users Frd -Name" + chatClient.getUsers().getMyUser().getFriendlyName());
                    Log.d(TAG, "Channel users Identity" + chatClient.getUsers().getMyUser().getIdentity());
                    Log.d(TAG, "BasicChatClient" + chatClient.getMyIdentity());

                    AppController.getInstance().setChatClient(chatClient);
                    createChatChannel(chatClient);

                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);

                    Log.e(TAG, "Error Callback" + errorInfo.toString());
                    // Creation failed, so no channel step follows; the dialog is hidden and the
                    // error toast shown.
                    showInitializationError();

                    rollbar.error(errorInfo.toString() + " :: Error in chat client create");


                }
            });
        }
    }


    /**
     * Hides the loading dialog and shows the unable_to_create_chat string as a toast; setup stops
     * at whichever step failed.
     */
    private void showInitializationError() {
        progressBar.hide();
        Util.showToastMsg(this, getString(R.string.unable_to_create_chat));
    }


    /**
     * Creates a public channel under channelUniqueName. On success, CCChannel becomes the channel
     * SID, so later lookups use the SID. On failure, as when setup reruns on resume and the name is
     * taken, the existing channel with that name is fetched and opened the same way.
     */
    private void createChatChannel(final ChatClient basicChatClient) {

        JSONObject attributes = new JSONObject();
        try {
            attributes.put("topic", "testing channel creation with options ");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            rollbar.error(e,"Create Chat Channel Error");
        }

        // Create Channel using channel builder
        basicChatClient.getChannels().channelBuilder()
                .withFriendlyName("")
                .withUniqueName(channelUniqueName)
                .withType(Channel.ChannelType.PUBLIC)
                .build(new CallbackListener<Channel>() {
                    @Override
                    public void onSuccess(Channel channel) {

                        // A null channel does nothing further, leaving the loading dialog open.
                        if (channel != null) {

                            Log.e(TAG, "Success creating channel");
                            // From here on CCChannel holds the SID, so the lookup in initChat's
                            // synchronization handler goes by SID.
                            CCChannel = channel.getSid(); // set channel id
                            progressBar.dismiss();
                            initTwilioChat();


                        }
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        Log.e(TAG, "Error creating channel: " + errorInfo.getMessage());

                        progressBar.dismiss();

                        rollbar.error(errorInfo.toString() + " :: Error creating channel (first one)");

                        // Fallback that opens the existing channel with the same unique name,
                        // keeping its SID in CCChannel as on success.
                        basicChatClient.getChannels().getChannel(channelUniqueName, new CallbackListener<Channel>() {
                            @Override
                            public void onSuccess(Channel channel) {

                                Log.d(TAG, "onGetChannel :  Success");
                                CCChannel = channel.getSid();
                                initTwilioChat();
                            }

                            @Override
                            public void onError(ErrorInfo error) {
                                super.onError(error);
                                Log.e(TAG, "onClientSynchronization" + error.toString());
                                Log.e(TAG, "Error Message: " + error.getMessage());

                                // Both creating and fetching failed, so setup stops with the error
                                // toast.
                                showInitializationError();

                                rollbar.error(error.toString() + " :: Error creating channel " +
                                        "(third one) on client sync");
                            }
                        });
                    }
                });
    }

    /**
     * With no shared client, createClient builds one and runs initialize and initChat from its
     * callback. With one, they run here unless the activity is already destroyed, in which case
     * the method returns before creating the access manager. On the create path
     * createAccessManager runs right away, while the new client is still being built.
     */
    private void initTwilioChat() {
        chatClient = AppController.getInstance().getChatClient();
        if (chatClient == null) {
            Log.e(TAG, "Chat: ChatClient found: null");
            createClient();
        } else {
            Log.e(TAG, "Chat: chatClient found: not null");
            mChatClient = chatClient;

            if (isDestroyed()) {
                return;
            }
            initialize();
            initChat();
        }
        createAccessManager();
    }


    /**
     * Allows at most one AccessManager per activity, and later tokens reach it through updateToken
     * in hitTwilioChatTokenRequest. It calls onTokenWillExpire and onTokenExpired on this
     * activity.
     */
    private void createAccessManager() {

        if (accessManager != null) {
            return;
        }

        accessManager = new AccessManager(accessToken, this);
        accessManager.addTokenUpdateListener(this);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with ViewPump so layouts inflated by this activity pass through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    // Getting values from previous activity
    private void getIntentData() {

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {

            // For Dial Through & Direct Chat
            if (bundle.containsKey("participantUser")) {
                participantUser = bundle.getParcelable("participantUser");
                // Partner's backend id as a string, used later by the consent, notification and
                // forwarding calls.
                receiverId = String.valueOf(participantUser.getId());

            }

            // This contains object of channel if: Only loading of twilio chat is needed and channel id already exists
            if (bundle.containsKey("chatData")) {
                twilioChatChannel = bundle.getParcelable("chatData");
            }

            // AutoPilot
            if (bundle.containsKey("is_auto_pilot")) {
                isAutoPilot = bundle.getBoolean("is_auto_pilot");
            }

            // Receiving Chat
            if (bundle.containsKey("is_chat")) {
                isChannelCreated = true;

                // The value of access_token is not read; its presence only reloads the chat token
                // from preferences.
                if (bundle.containsKey("access_token")) {
                    accessToken = Utilities.getInstance(getApplicationContext())
                            .getStringPreferences("twilioAccessToken");
                }

                if (bundle.containsKey("channel_name")) {
                    CCChannel = bundle.getString("channel_name");
                    Log.e(TAG, "Chat Activity: " + CCChannel);
                }

                if (bundle.containsKey("receiver_id")) {
                    receiverId = bundle.getString("receiver_id");
                }

                if (bundle.containsKey("receiver_name")) {
                    String parmName = bundle.getString("receiver_name");
                    // A title set here may be replaced in startChatWithToken when participantUser
                    // is present or auto-pilot is on.
                    setToolbarTitle("Chat with " + parmName);
                }

                if(bundle.containsKey("show_cadet_consent")){
                    showCadetConsentDialog = bundle.getBoolean("show_cadet_consent");
                }

                if(bundle.containsKey("chatPartnerIsCadet")){
                    chatPartnerIsCadet = bundle.getBoolean("chatPartnerIsCadet");
                }

            }
        }
    }


    /**
     * Builds the list and input views. Stack-from-end with a reversed layout draws index 0, the
     * newest message, at the bottom and keeps the list anchored there. Animations are off, so
     * inserts at index 0 appear at once. This runs on every setup, each time with a new adapter
     * over the same list.
     */
    private void initialize() {

        if (mChatClient != null) {
            myIdentity = mChatClient.getMyIdentity();
        }

        tvEmptyListMsg = (TextView) findViewById(R.id.tv_empty_list_msg);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mChatConversationAdapter = new ChatAdapter(this, mChatMessageList, myIdentity, this);
        recyclerView.setAdapter(mChatConversationAdapter);
        LinearLayoutManager llm = new LinearLayoutManager(this); // Reverse layout
        llm.setStackFromEnd(true);
        llm.setReverseLayout(true);
        recyclerView.setLayoutManager(llm);

        recyclerView.setScrollContainer(true);
        recyclerView.setLayoutAnimation(null);
        recyclerView.setItemAnimator(null);

        btnSend = (TextView) findViewById(R.id.sendButton);
        tvType = (TextView) findViewById(R.id.tv_type);
        etMessageInput = (EditText) findViewById(R.id.messageInput);

        etMessageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit that leaves text in the box calls typing() once a channel exists,
                // which raises onTypingStarted in the partner's channel listener.
                if (s.length() > 0 && channel != null) {
                    Log.e(TAG, "Message onTextChanged" + s.toString());
                    channel.typing();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        btnSend.setOnClickListener(this);
    }

    /**
     * Registers the client listener, whose synchronization callback fetches and joins the channel,
     * then builds the channel listener. The channel listener is built even when no client exists,
     * and is attached only once a channel is joined. getMessageHistory calls this method again
     * after an exception.
     */
    private void initChat() {

        if (mChatClient != null) {

            // Dismissed by getLastMessages' callbacks once history loads or fails.
            progressBar.show();

            myIdentity = mChatClient.getMyIdentity();
            com.twilio.chat.User myUser = mChatClient.getUsers().getMyUser();
            Log.i(TAG, "User Friendly Name " + myUser.getFriendlyName());
            Log.i(TAG, "User Identity " + myUser.getIdentity());
            Log.i(TAG, "User Attributes " + myUser.getAttributes().toString());

            // Add a default chat client listener to handle client events
            mChatClient.setListener(new ChatClientListener() {
                @Override
                public void onChannelJoined(Channel channel) {
                    Log.d(TAG, "onChannelJoined");
                }

                @Override
                public void onChannelInvited(Channel channel) {
                    Log.d(TAG, "onChannelInvited");
                }

                @Override
                public void onChannelAdded(Channel channel) {
                    Log.d(TAG, "onChannelAdded");
                    Log.d(TAG, "Channel Friendly Name: " + channel.getFriendlyName());
                    Log.d(TAG, "Channel Unique Name: " + channel.getUniqueName());


                }

                @Override
                public void onChannelUpdated(Channel channel, Channel.UpdateReason updateReason) {
                    Log.e(TAG, "onChannelUpdated");

                }

                @Override
                public void onChannelDeleted(Channel channel) {
                    Log.e(TAG, "onChannelDeleted");
                }

                @Override
                public void onChannelSynchronizationChange(Channel channel) {
                    Log.e(TAG, "onChannelSynchronizationChange");
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    Log.e(TAG, "Chat error: " + errorInfo.toString());

                    rollbar.error(errorInfo.toString() + " :: Error in initChat");

                }

                @Override
                public void onUserUpdated(com.twilio.chat.User user, com.twilio.chat.User.UpdateReason updateReason) {
                    Log.e(TAG, "onUserUpdated");
                }

                @Override
                public void onUserSubscribed(com.twilio.chat.User user) {
                    Log.e(TAG, "onUserSubscribed");

                }

                @Override
                public void onUserUnsubscribed(com.twilio.chat.User user) {
                    Log.e(TAG, "onUserUnsubscribed");
                }

                @Override
                public void onNewMessageNotification(String s, String s1, long l) {
                    Log.e(TAG, "onNewMessageNotification");
                }

                @Override
                public void onAddedToChannelNotification(String s) {
                    Log.e(TAG, "onAddedToChannelNotification");
                }

                @Override
                public void onInvitedToChannelNotification(String s) {
                    Log.e(TAG, "onInvitedToChannelNotification");
                }

                @Override
                public void onRemovedFromChannelNotification(String s) {
                    Log.e(TAG, "onRemovedFromChannelNotification");
                }

                // When status is COMPLETED or CHANNELS_COMPLETED, the channel is looked up by
                // CCChannel, which holds either a unique name or a SID. If that lookup fails, the
                // channel named channelUniqueName is opened instead, and the error toast shows
                // only when that lookup fails too.
                @Override
                public void onClientSynchronization(ChatClient.SynchronizationStatus status) {
                    Log.i(TAG, "Chat: Channel Synchronization called");

                    if (status == ChatClient.SynchronizationStatus.COMPLETED ||
                            status == ChatClient.SynchronizationStatus.CHANNELS_COMPLETED) {

                        mChatClient.getChannels().getChannel(CCChannel, new CallbackListener<Channel>() {
                            @Override
                            public void onSuccess(Channel channel) {

                                Log.d(TAG, "onClientSynchronization :  Success");
                                ChatActivity.this.channel = channel;
                                joinChannelIfNotAlreadyAMember(channel);

                            }

                            @Override
                            public void onError(ErrorInfo error) {
                                super.onError(error);
                                Log.e(TAG, "onClientSynchronization" + error.toString());
                                Log.e(TAG, "Error Message: " + error.getMessage());

                                chatClient.getChannels().getChannel(channelUniqueName, new CallbackListener<Channel>() {
                                    @Override
                                    public void onSuccess(Channel channel) {

                                        Log.d(TAG, "onGetChannel :  Success");
                                        ChatActivity.this.channel = channel;
                                        joinChannelIfNotAlreadyAMember(channel);
                                    }

                                    @Override
                                    public void onError(ErrorInfo error) {
                                        super.onError(error);
                                        Log.e(TAG, "onClientSynchronization" + error.toString());
                                        Log.e(TAG, "Error Message: " + error.getMessage());

                                        showInitializationError();

                                        rollbar.error(error.toString() + " :: Error client sync " +
                                                "(second one)");
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void onNotificationSubscribed() {
                    Log.d(TAG, "onNotificationSubscribed");
                }

                @Override
                public void onNotificationFailed(ErrorInfo errorInfo) {
                    Log.d(TAG, "onNotificationFailed" + errorInfo.toString());

                }

                @Override
                public void onConnectionStateChange(ChatClient.ConnectionState connectionState) {
                    Log.d(TAG, "onConnectionStateChange");
                }

                @Override
                public void onTokenAboutToExpire() {
                }

                @Override
                public void onTokenExpired() {
                }
            });
        } else {
            // With no client, only the empty-list message is shown.
            handleEmptyList();
        }


        // Add a channel listener to handle events on the channel we are connected to, as well as join it
        mDefaultChannelListener = new ChannelListener() {
            @Override
            public void onMessageAdded(final Message message) {

                Log.d(TAG, "Message Body: " + message.getMessageBody());
                Log.d(TAG, "Message Author: " + message.getAuthor());
                Log.d(TAG, message.getAttributes().toString());

                if (!message.getAuthor().equals(myIdentity)) {

                    if (message.getMessageBody().equals("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserIsOnlineOnChat")) {
                        // Participant has come online
                        showOnlineButton("Online");
                        sendNotification = false; // No need to send notification when online

                    } else if (message.getMessageBody().equals("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserIsOfflineOnChat")) {
                        // Participant has gone offline
                        Log.d(TAG, secondChatMember + " Offline received");
                        sendNotification = true;
                        showOnlineButton("Offline");
                    } else {

                        // An action message is not added to the list; handleAutoPilotActions may
                        // end the activity with its action as the result.
                        if (hasAutoPilotAction(message.getMessageBody())) {
                            handleAutoPilotActions(message);
                        } else {
                            ChatMessage chatMessage = new ChatMessage();
                            chatMessage.setAuthor(message.getAuthor());
                            chatMessage.setContent(message.getMessageBody());
                            chatMessage.setTimeStamp(message.getDateCreated());
                            // Newest at index 0, which the reversed layout draws at the bottom.
                            mChatMessageList.add(0, chatMessage);
                            mChatConversationAdapter.notifyItemInserted(0);
                            recyclerView.scrollToPosition(0);

                            // The partner has replied, so the pending transfer and hotline prompts
                            // are cancelled.
                            if(textForwardingPromptHander != null){
                                textForwardingPromptHander.removeCallbacksAndMessages(null);
                            }

                            if(hotlinePromptHander != null){
                                hotlinePromptHander.removeCallbacksAndMessages(null);
                            }
                        }

                    }
                } else {
                    // Our own echo is only remembered, not listed again, because sendMessage
                    // inserted it locally before sending.
                    senderLastMessage = message;
                }
            }

            @Override
            public void onMessageDeleted(Message message) {

                Log.d(TAG, "onMessageDeleted: " + message.getMessageBody());

            }

            @Override
            public void onMemberAdded(Member member) {
                Log.d(TAG, "onMemberAdded");

            }

            @Override
            public void onMemberDeleted(Member member) {
                Log.d(TAG, "onMemberDeleted");
            }

            @Override
            public void onMessageUpdated(Message message, Message.UpdateReason updateReason) {
                Log.d(TAG, "onMessageUpdated");
            }

            @Override
            public void onMemberUpdated(Member member, Member.UpdateReason updateReason) {
                Log.d(TAG, "onMemberUpdated");

            }

            @Override
            public void onTypingStarted(Channel channel, Member member) {
                Log.d(TAG, "onTypingStarted");
                // A typing partner is present, so the badge shows Online and sends stop triggering
                // push notifications.
                tvType.setVisibility(View.VISIBLE);

                sendNotification = false;
                showOnlineButton("Online");

            }

            @Override
            public void onTypingEnded(Channel channel, Member member) {
                Log.d(TAG, "onTypingEnded");
                tvType.setVisibility(View.GONE);
            }

            @Override
            public void onSynchronizationChanged(Channel channel) {
                Log.d(TAG, "onSynchronizationChanged");

            }
        };
    }

    /**
     * Turns an action message into a name and an id and passes them to handleAction. Example: if
     * the characters between index 26 and the last one read "function": "Call", "id": "7", the
     * pairs give key function with value Call. They also give key "id, which keeps its leading
     * quote because a space precedes it, with value 7. handleAction then receives Call and 7.
     */
    private void handleAutoPilotActions(Message message) {

        // index is the position of the last character, and index 26 lies two characters past the
        // 24-character prefix tested in hasAutoPilotAction. Bodies shorter than 27 characters stop
        // here. One of exactly 27 leaves an empty string that yields no pair and no action.
        int index = message.getMessageBody().length() - 1;
        if (index < 26) {
            return;
        }

        // Skip the action prefix and drop the last character
        String splitString = message.getMessageBody().substring(26, index);

        Map<String, String> map = new HashMap<>();

        // Pairs are split on commas, and each pair at its first colon. A comma inside a value
        // therefore starts a new pair, while a value may hold colons (a URL).
        String[] params = splitString.split(",");
        for (int i = 0; i < params.length; i++) {
            String[] fields = params[i].split(":", 2);
            // Pairs without a colon, or with a key or value under two characters, are skipped.
            if (fields.length < 2 || fields[0].length() < 2 || fields[1].length() < 2) {
                continue;
            }
            // Values start at index 1, or at index 2 when index 1 holds a double quote, and drop a
            // closing quote. Keys drop their first and last character, so "function" in quotes is
            // stored as function.
            int ind = 2;
            if (!fields[1].substring(1, 2).equals("\"")) {
                ind = 1;
            }
            index = fields[1].length();
            // A two-character value whose second character is a quote gives ind 2 and an empty
            // tail, so index drops to 1 and the check below skips the pair.
            if (fields[1].substring(ind, index) == null || fields[1].substring(ind, index).isEmpty()) {
                index = fields[1].length() - 1;
            }
            if (ind > index) {
                continue;
            }
            map.put(fields[0].substring(1, fields[0].length() - 1), fields[1].substring(ind, index).replaceFirst("\"$", ""));
        }
        // Without a function key nothing happens, and the message is still not shown.
        String action = map.get("function");
        if (action == null) {
            return;
        }
        // The id key may keep a leading quote, or both quotes, depending on the characters around
        // it, so two quoted spellings are tried.
        String idToAction = map.get("\"id\"");
        if (idToAction == null || idToAction.isEmpty()) {
            idToAction = map.get("\"id");
        }
        handleAction(action, idToAction);
    }

    /**
     * matches treats its argument as a regular expression, but this one holds no metacharacters,
     * so it is an exact comparison of the first 24 characters. Bodies shorter than 24 characters
     * are never actions.
     */
    private boolean hasAutoPilotAction(String messageBody) {

        if (messageBody.length() >= 24 &&
                messageBody.substring(0, 24)
                        .matches("!@#123MobileObject_split"))
            return true;
        return false;
    }

    /**
     * Ends the screen with RESULT_OK, passing the action in lower case as "action" and the id as
     * "idToAction" only when it is non-empty. Example: Call and 7 give action call and idToAction
     * 7.
     */
    private void handleAction(String action, String id) {

        Intent result = new Intent();
        result.putExtra("action", action.toLowerCase());
        if (id != null && !id.isEmpty()) {
            result.putExtra("idToAction", id);
        }
        setResult(Activity.RESULT_OK, result);
        finish();
    }


    /**
     * In auto-pilot mode the channel SID is first registered with the backend. A user already
     * listed as a member goes straight to markOnline; otherwise join runs first, and a failed join
     * is only logged, so history does not load. The channel listener is added right away, before
     * any join completes.
     */
    private void joinChannelIfNotAlreadyAMember(final Channel c) {

        Log.i(TAG, "Joining Channel: " + c.getUniqueName());
        Log.i(TAG, "Channel SID: " + c.getSid());
        Members members = c.getMembers();

        if (isAutoPilot) {
            hookUpTwilioWithSID(c.getSid());
        }

        // Join only if the logged in user is not already a member
        if (members != null && members.getMember(myIdentity) != null) {
            markOnline(c);
        } else {
            c.join(new StatusListener() {
                @Override
                public void onSuccess() {
                    markOnline(c);
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    Log.e(TAG, "Error joining channel: " + errorInfo.toString());
                    rollbar.error(errorInfo.toString() + " :: Error in joining channel if not memeber");
                }
            });
        }
        // Both callers set the channel field to c just before this call, so the listener goes on
        // the same channel.
        channel.addListener(mDefaultChannelListener);
    }

    /**
     * Registers the channel SID with the backend, passing the negation of isChannelCreated, which
     * is true on the create path. With no connection it shows a toast and sends nothing. After a
     * response, a user with no stored assistant SID gets this SID saved, so the next auto-pilot
     * start in startChatWithToken opens this channel directly.
     */
    private void hookUpTwilioWithSID(final String twilioChannelSid) {

        if (!Util.isConnectingToInternet(getApplicationContext())) {
            Util.showToastMsg(getApplicationContext(),
                    "Please make sure your device is connected with internet.");
            return;
        }

        String token = Utilities.getInstance(getApplicationContext()).getStringPreferences("userAccessToken");
        AppController.getApiService().hookUpTwilioWithSID(token, twilioChannelSid, !isChannelCreated).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                Log.d("HomeScreen", "hookUpTwilioWithSID success");

                User tmpUser = Util.getUserData();
                if (tmpUser.getAssistantSID1() == null ||
                        tmpUser.getAssistantSID1().isEmpty()) {
                    updateUserAssistantSID(twilioChannelSid);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d("HomeScreen", "hookUpTwilioWithSID error");

                rollbar.error(t.getMessage() + " :: Error in onFailure in hookupTwilioWithSID");
            }
        });
    }

    /**
     * Stores the SID on the backend, then in the locally saved user data once a response arrives.
     */
    private void updateUserAssistantSID(final String twilioChannelSid) {

        if (!Util.isConnectingToInternet(getApplicationContext())) {
            Util.showToastMsg(getApplicationContext(),
                    "Please make sure your device is connected with internet.");
            return;
        }

        String token = Utilities.getInstance(getApplicationContext()).getStringPreferences("userAccessToken");
        AppController.getApiService().updateUserAssistantSID(token, twilioChannelSid).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                User mUserData = Util.getUserData();
                mUserData.setAssistantSID1(twilioChannelSid);
                Util.setUserData(mUserData);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d("HomeScreen", "updateUserAssistantSID Failure");

                rollbar.error(t.getMessage() + " :: Error in onFailure in updateUserAssistantSID");
            }
        });
    }


    /**
     * Adds the partner to the channel by Twilio identity when they are not a member yet, loads the
     * history and announces us as online. In auto-pilot mode a greeting is sent when the channel
     * has no message from the past six hours.
     */
    private void markOnline(final Channel c) {

        if (participantUser != null) {
            Members membs = c.getMembers();
            Member member = membs.getMember(participantUser.getTwilioIdentity());

            // The add is not awaited before the history loads, and only its success is logged
            // here.
            if (member == null) {
                membs.addByIdentity(participantUser.getTwilioIdentity(), new StatusListener() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "Chat: Partner joined channel");
                    }
                });
            }
        }

        Log.d(TAG, "Chat: Channel Joined");
        getMessageHistory(c);
        sendMessage("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserIsOnlineOnChat");

        if (isAutoPilot && !hasMessageInThePast6Hours(c)) {
            sendMessage("Hi");
        }

    }

    private boolean hasMessageInThePast6Hours(Channel c) {
        if (c.getLastMessageDate() != null) {
            // 6 × 60 × 60 × 1000 = 21,600,000 ms, well within int range. A last message 7 hours
            // old is not after the cutoff, so this returns false and markOnline sends the
            // greeting. A channel with no last message date also returns false.
            Date sixHoursInAgo = new Date(System.currentTimeMillis() - (6 * 60 * 60 * 1000));
            return (c.getLastMessageDate().after(sixHoursInAgo));
        }
        return false;
    }

    /**
     * Requests history only when myIdentity appears in the member list; otherwise nothing here
     * closes the loading dialog. Any exception clears the list, reports it and reruns initChat,
     * which registers the listeners again and shows the dialog.
     */
    private void getMessageHistory(final Channel c) {

        if (c == null) {
            return;
        }

        try {
            this.channel = c;
            Log.d(TAG, "Channel Status: " + c.getStatus());

            List<Member> mList = c.getMembers().getMembersList();

            if (mList != null) {
                int ln = mList.size();
                Log.e(TAG, "Members List Size:" + ln);

                if (ln > 0) {
                    for (int j = 0; j < ln; j++) {
                        Member member = mList.get(j);
                        Log.e(TAG, "Member :" + j + " M Identity: " + member.getIdentity());
                        if (member.getIdentity().equals(myIdentity)) {
                            Log.e(TAG, "Chat: getMessageHistory");
                            getLastMessages();
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception Called " + ex.getMessage());
            Log.e(TAG, "Get Messages AgainGetting messages again");
            mChatMessageList.clear();
            rollbar.error(ex,"Message History Error");
            initChat();
        }

    }


    /**
     * Presence markers are sent without touching the list. Any other body, including the
     * forwarding markers, is inserted at index 0 with a local timestamp, and the input box is
     * cleared before the send starts. Once a send succeeds it is logged to analytics. Ordinary
     * text also triggers a push notification while sendNotification is true, and a confirmed
     * offline marker marks every message consumed.
     */
    final void sendMessage(String messageBody) {

        if (channel == null) {
            return;
        }

        if (!messageBody.equals("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserIsOnlineOnChat") &&
                !messageBody.equals("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserIsOfflineOnChat")) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setContent(messageBody);
            chatMessage.setTimeStamp(Utilities.getInstance(ChatActivity.this).getAtomicDate());
            chatMessage.setAuthor(myIdentity);
            mChatMessageList.add(0, chatMessage);
            mChatConversationAdapter.notifyItemInserted(0);
            handleEmptyList();
            recyclerView.scrollToPosition(0);
            etMessageInput.setText("");
            handleEmptyList();
        }

        try {

            Message.Options options = Message.options().withBody(messageBody);

            channel.getMessages().sendMessage(options, new CallbackListener<Message>() {
                @Override
                public void onSuccess(Message message) {
                    Log.d(TAG, "Message sent successfully");
                    AnalyticsManager.sharedInstance.logSmsMessageSent(userIsAmbassador);
                    if (sendMessageMessageDoesNotEqualConstantPrefix(messageBody)) {
                        if (sendNotification) {
                            Log.e(TAG, "Sending Notification");
                            hitTwilioNotificationRequest(messageBody);
                        }
                    } else if (messageBody.equals("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserIsOfflineOnChat")) {
                        Log.e(TAG, "Offline MSG sent");
                        markAllMessagesConsumed();
                    } else {
                        Log.e(TAG, "Online MSG sent");
                    }
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);
                    Log.e(TAG, "Error sending message: " + errorInfo.toString());

                    rollbar.error(errorInfo.toString() + " :: send message");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception in Send Message: " + e.getMessage());
            rollbar.error(e,"Send Message Error");
        }
    }

    /**
     * True only for text that is none of the four marker strings; sendMessage uses it to keep
     * markers out of push notifications.
     */
    private Boolean sendMessageMessageDoesNotEqualConstantPrefix(String messageBody) {
        if (!messageBody.equals("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserIsOnlineOnChat") &&
                !messageBody.equals("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserIsOfflineOnChat") &&
                !messageBody.equals("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserTextWasForwarded")  &&
                !messageBody.equals("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserDeclinedTextForwarding")) {
            return true;
        }
        return false;
    }

    /**
     * Requests up to 1,000,000 messages, which in practice is the whole history. The list is
     * cleared first, as setup reruns on every resume. Each message is inserted at index 0, so the
     * list ends up in reverse of the returned order. The loading dialog closes on both outcomes,
     * and all messages are marked consumed only after a success.
     */
    private void getLastMessages() {

        if (channel == null) {
            return;
        }

        channel.getMessages().getLastMessages(1000000, new CallbackListener<List<Message>>() {

            @Override
            public void onSuccess(List<Message> messageList) {

                Log.d(TAG, "Successful getlastmessages");
                mChatMessageList.clear();

                for (Message message : messageList) {

                    // A true result means the message stays hidden.
                    if (getLastMessageMessageConstantTest(message)) {
                        continue;
                    }
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setContent(message.getMessageBody());
                    chatMessage.setAuthor(message.getAuthor());
                    chatMessage.setTimeStamp(message.getDateCreated());
                    mChatMessageList.add(0, chatMessage);
                }
                mChatConversationAdapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(0);

                handleEmptyList();
                progressBar.dismiss();

                markAllMessagesConsumed();
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                Log.d(TAG, " Get last messages error" + errorInfo.toString());
                super.onError(errorInfo);
                handleEmptyList();
                progressBar.dismiss();

                rollbar.error(errorInfo.toString() + " :: Error in get last messages");
            }
        });

    }

    /**
     * Returns true to hide a message. Hidden are presence markers, auto-pilot actions, the
     * declined-forwarding marker when the partner sent it, and any answered-forwarding message we
     * sent. That last case uses contains, since the marker is followed by a message. Example: our
     * own declined marker is shown and the partner's is hidden, while the forwarded marker is
     * shown whoever sent it.
     */
    private Boolean getLastMessageMessageConstantTest(Message message) {

        if (!message.getMessageBody().equals("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserIsOnlineOnChat") &&
                !message.getMessageBody().equals("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserIsOnlineOnChat") &&
                !message.getMessageBody().equals("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserIsOfflineOnChat") &&
                !(message.getMessageBody().equals("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserDeclinedTextForwarding" )&&
                        !message.getAuthor().equals(myIdentity)) &&
                !hasAutoPilotAction(message.getMessageBody()) &&
                !(message.getMessageBody().contains("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserTextForwardingWasAnswered,Message=")
                        && message.getAuthor().equals(myIdentity))) {
            return false;
        }

        return true;
    }

    /**
     * Marks every message on the channel as consumed; the returned count is only logged. It is
     * called after a history load and after our offline marker is confirmed.
     */
    private void markAllMessagesConsumed() {
        channel.getMessages().setAllMessagesConsumedWithResult(new CallbackListener<Long>() {
            @Override
            public void onSuccess(Long result) {
                Log.d(TAG, "All messages marked consumed");
            }
        });
    }

    /**
     * The send button sends any non-empty text. Then, unless the user is an ambassador able to
     * give support, it starts a one-minute timer that offers to transfer the chat. Only the first
     * send in an activity starts a timer, because the handler field is never cleared; an incoming
     * partner message or onPause cancels it.
     */
    @Override
    public void onClick(View view) {

        if (view == btnSend) {
            String message = etMessageInput.getText().toString();
            if (!TextUtils.isEmpty(message)) {
                sendMessage(message);

                if((Util.getUserData().isAmbassador() && Util.getUserData().getAmbassador().canGiveSupport()) || textForwardingPromptHander != null){
                    //do nothing
                } else {
                    textForwardingPromptHander = new Handler();
                    Runnable textForwardingPromptRunnable = new Runnable() {
                        @Override
                        public void run() {
                            promptForTextForwarding();
                        }
                    };
                    textForwardingPromptHander.postDelayed(textForwardingPromptRunnable, 60000L);
                }
            }
        }

        // The toolbar back arrow behaves like the system Back button.
        if (view == ivToolbarBack) {
            onBackPressed();
        }

        // The emergency button opens EmergencyActivity on top of the chat, which stays open.
        if(view == tvToolbarEmergency){
            Intent intent = new Intent(this, EmergencyActivity.class);
            startActivity(intent);
        }
    }

    /**
     * senderLastMessage is the last own message echoed back by the channel, null before any echo.
     * Transfer adds the user to the waiting room unless that message is already the forwarded
     * marker. Stay sends the declined marker unless that message already was one. Both choices are
     * logged.
     */
    private void promptForTextForwarding() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
        builder.setCancelable(true);
        builder.setTitle("Find an Available Ambassador");
        builder.setMessage("It looks like this Ambassador is taking a while to respond. Would you like to be transferred to another Ambassador?");
        builder.setPositiveButton("Transfer",
                (dialog, id) -> {

            // make call to add user to waiting room
            if(senderLastMessage == null || !senderLastMessage.getMessageBody().equalsIgnoreCase("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserTextWasForwarded")) {
                String token = Utilities.getInstance(ChatActivity.this).getStringPreferences("userAccessToken");
                AppController.getApiService().addUserToChatWaitingRoomFromChatWithUserId(token, receiverId).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // Only a success status sends the forwarded marker and starts the hotline
                        // timer. A 401 shows the unauthorized message, and any other code shows a
                        // generic toast.
                        if (response.code() == StatusCode.SUCCESS) {
                            sendMessage("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserTextWasForwarded");


                            // prompt for hotline after 4 min
                            hotlinePromptHander = new Handler();
                            Runnable hotlinePromptRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    promptForHotline();
                                }
                            };
                            hotlinePromptHander.postDelayed(hotlinePromptRunnable, 240000L);

                        } else if (response.code() == 401) {
                            Util.showToastMsg(getApplicationContext(), getString(R.string.error_unauthorized));
                        } else {
                            Util.showToastMsg(getApplicationContext(), "Something went wrong");
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        Util.showToastMsg(getApplicationContext(), "Something went wrong, server not responding");

                        rollbar.error(t.getMessage() + " :: Error in onFailure in " +
                                                                      "promptForTextForwarding");
                    }
                });
            }
            // Logged as a transfer choice even when the call above was skipped.
            AnalyticsManager.sharedInstance.logChatForwardPrompt(true);
        });
        builder.setNeutralButton("Stay", (dialog, id) -> {
            if(senderLastMessage == null || !senderLastMessage.getMessageBody().equalsIgnoreCase("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserDeclinedTextForwarding")) {
                sendMessage("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserDeclinedTextForwarding");
            }
            AnalyticsManager.sharedInstance.logChatForwardPrompt(false);
        });

        builder.create().show();
    }

    /**
     * Offers the emergency screen. Call opens EmergencyActivity, and both answers are logged to
     * analytics, true for Call and false for Stay. Dismissing with Back logs nothing.
     */
    final void promptForHotline(){
        AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
        builder.setCancelable(true);
        builder.setTitle("Receive Immediate Help");
        builder.setMessage("It looks like there are no available Ambassadors at the moment. " +
                "Would you like to be connected with the Veteran’s Support Hotline?");
        builder.setPositiveButton("Call",
                (dialog, id) -> {
                    Intent intent = new Intent(ChatActivity.this, EmergencyActivity.class);
                    startActivity(intent);
                    AnalyticsManager.sharedInstance.logChatForwardImmediateHelpPrompt(true);
                });
        builder.setNeutralButton("Stay", (dialog, id) -> AnalyticsManager.sharedInstance.logChatForwardImmediateHelpPrompt(false));

        builder.create().show();
    }

    /**
     * Shows the empty-list message exactly when the list has no rows, and hides it otherwise.
     * Callers run it after sends and history loads so the message tracks the list.
     */
    private void handleEmptyList() {
        if (mChatMessageList.size() <= 0) {
            tvEmptyListMsg.setVisibility(View.VISIBLE);
        } else {
            tvEmptyListMsg.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setCanceledResult();
        finish();
    }

    /**
     * Builds a fresh client when none is shared, with the same region setting as createChatClient.
     * On success it fills both client fields and AppController, then runs initialize and initChat
     * unless the activity was destroyed in the meantime. On failure setup stops with the error
     * toast.
     */
    private void createClient() {

        Log.e(TAG, "Chat: creating client");

        // Prevents a second creation while chatClient is already set.
        if (chatClient != null) {
            return;
        }

        progressBar.show();

        Log.d(TAG, "Creating chat client -----------------");

        ChatClient.Properties props = new ChatClient.Properties.Builder()
                .setRegion("us1")
                .createProperties();

        ChatClient.create(getApplicationContext(), accessToken, props, new CallbackListener<ChatClient>() {

            @Override
            public void onSuccess(ChatClient chatClient) {

                Log.d(TAG, "BasicChatClient Created Success");
                Log.d(TAG, "Channel Connect state: " + chatClient.getConnectionState().name());
                Log.d(TAG, "Channel users Frd -Name: " + chatClient.getUsers().getMyUser().getFriendlyName());
                Log.d(TAG, "Channel users Identity: " + chatClient.getUsers().getMyUser().getIdentity());
                Log.d(TAG, "BasicChatClient: " + chatClient.getMyIdentity());
                Log.d(TAG, "Received completely initialized ChatClient");

                ChatActivity.this.chatClient = chatClient;
                mChatClient = chatClient;

                AppController.getInstance().setChatClient(chatClient);

                if (isDestroyed()) {
                    return;
                }

                Log.e(TAG, "Chat: initializing chat");
                initialize();
                initChat();
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                super.onError(errorInfo);

                Log.e(TAG, "Error Callback: " + errorInfo.toString());
                showInitializationError();

                rollbar.error(errorInfo.toString() + " :: Error in create client callback");
            }
        });
    }

    /**
     * Marks the user as off the chat screen and sends a further offline marker, which sendMessage
     * drops if no channel was ever set. isAutoPilot is reset.
     */
    @Override
    protected void onDestroy() {


        super.onDestroy();

        Utilities.getInstance(getApplicationContext()).saveBooleanPreferences("isUserOnChatScreen", false);
        sendMessage("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserIsOfflineOnChat");

        isAutoPilot = false;


    }

    /**
     * Both expiry callbacks start the silent token refresh below, and nothing is shown to the
     * user.
     */
    @Override
    public void onTokenWillExpire(AccessManager accessManager) {
        hitTwilioChatTokenRequest();
    }

    @Override
    public void onTokenExpired(AccessManager accessManager) {
        hitTwilioChatTokenRequest();
    }

    /**
     * Errors from the access manager are only logged.
     */
    @Override
    public void onError(AccessManager accessManager, String s) {
        Log.e(TAG, "Access management token error " + s);
    }

    @Override
    public void onTokenUpdated(String token) {

        if (mChatClient == null)
            return;
    }

    /**
     * Silent refresh, which returns without a message when there is no connection. A 401 shows the
     * unauthorized toast. On success the token is stored, and the AccessManager is created if
     * missing and given the new token. A non-success code is logged, and a missing body or other
     * exception is caught and reported.
     */
    private void hitTwilioChatTokenRequest() {

        if (!Util.isConnectingToInternet(getApplicationContext()))
            return;

        String token = Utilities.getInstance(getApplicationContext()).getStringPreferences("userAccessToken");
        // This local variable shadows the field and holds the twilioIdentity preference, not the
        // client's identity.
        String myIdentity = Utilities.getInstance(getApplicationContext()).getStringPreferences("twilioIdentity");

        AppController.getApiService().getTwilioChatToken(token, myIdentity).enqueue(new Callback<TwilioChatTokenResponse>() {
            @Override
            public void onResponse(Call<TwilioChatTokenResponse> call, Response<TwilioChatTokenResponse> response) {


                // HTTP status code
                if (response.code() == 401) {
                    // In case of Invalid Token or session expired
                    Util.showToastMsg(getApplicationContext(), getString(R.string.error_unauthorized));
                    return;
                }

                try {

                    TwilioChatTokenResponse mGetTwilioChatTokenResponse = response.body();
                    if (mGetTwilioChatTokenResponse.getResponseCode() == StatusCode.SUCCESS) {

                        accessToken = mGetTwilioChatTokenResponse.getChatToken().getTwilioChatToken();

                        Utilities.getInstance(getApplicationContext()).saveStringPreferences("twilioAccessToken", accessToken);
                        createAccessManager();
                        accessManager.updateToken(accessToken);

                    } else {
                        Log.e(TAG, "Token API failed: " + mGetTwilioChatTokenResponse.getMessage());
                    }


                } catch (Exception ex) {
                    Log.e(TAG, "Token API failed: " + ex.getMessage());
                    rollbar.error(ex, "Error Getting Twilio Exception");
                }

            }

            @Override
            public void onFailure(Call<TwilioChatTokenResponse> call, Throwable t) {

                Log.e(TAG, "Token API failed: " + t.getMessage());

                rollbar.error(t.getMessage() + " :: Error in onFailure in " +
                                                                     "hitTwilioChatTokenRequest");
            }
        });
    }

    /**
     * Asks the backend to push the sent text to receiverId, tagged as chat and naming CCChannel.
     * No connection means no request. A 401 shows the unauthorized toast, and other outcomes are
     * only logged or reported.
     */
    private void hitTwilioNotificationRequest(String messageBody) {

        if (!Util.isConnectingToInternet(getApplicationContext()))
            return;

        String token = Utilities.getInstance(getApplicationContext()).getStringPreferences("userAccessToken");

        Log.i(TAG, "Channel Name Sending: " + CCChannel);
        Log.i(TAG, "Receiver Id:" + receiverId);
        Log.i(TAG, "Channel:" + CCChannel);

        Call<TwilioChatNotificationResponse> notificationResponseCall = AppController.getApiService().sendTwilioChatNotification(
                token, this.receiverId, messageBody, "chat", CCChannel);

        Log.d(TAG, "Request" + notificationResponseCall.toString());

        notificationResponseCall.enqueue(new Callback<TwilioChatNotificationResponse>() {
            @Override
            public void onResponse(Call<TwilioChatNotificationResponse> call, Response<TwilioChatNotificationResponse> response) {
                // HTTP status code
                if (response.code() == 401) {
                    // In case of Invalid Token or session expired
                    Util.showToastMsg(getApplicationContext(), getString(R.string.error_unauthorized));
                    return;
                }
                try {

                    TwilioChatNotificationResponse twilioChatNotificationResponse = response.body();

                    if (twilioChatNotificationResponse.getResponseCode() == StatusCode.SUCCESS) {
                        Log.d(TAG, "Notification sent Successfully ...");
                    } else {
                        Log.e(TAG, "Notification API failed: " + twilioChatNotificationResponse.getMessage());
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "Notification API failed: " + ex.getMessage());
                    rollbar.error(ex,"Error Sending Notification");
                }


            }

            @Override
            public void onFailure(Call<TwilioChatNotificationResponse> call, Throwable t) {

                Log.e(TAG, "Notification API failed: " + t.getMessage());

                rollbar.error(t.getMessage() + " :: Error in onFailure in " +
                                                                      "hit twilioNotificationRequest");
            }
        });
    }

    // Fetches a new chat token when none is stored yet, then starts the chat
    private void hitTwilioChatTokenRequest(String methodOverload) {

        // Unlike the silent refresh, this version shows the loading dialog and reports each
        // failure with a toast. On success it continues setup through startChatWithToken; the
        // string argument only selects the overload.
        if (!Util.isConnectingToInternet(this)) {
            Util.showToastMsg(this, "Please make sure your device is connected with internet.");
            return;
        }

        progressBar.show();

        String token = Utilities.getInstance(this).getStringPreferences("userAccessToken");
        String myIdentity = Utilities.getInstance(getApplicationContext()).getStringPreferences("twilioIdentity");
        AppController.getApiService().getTwilioChatToken(token, myIdentity).enqueue(new Callback<TwilioChatTokenResponse>() {
            @Override
            public void onResponse(Call<TwilioChatTokenResponse> call, Response<TwilioChatTokenResponse> response) {

                // Closed before any branch, so no outcome leaves the dialog open.
                progressBar.dismiss();

                // HTTP status code
                if (response.code() == 401) {
                    // In case of Invalid Token or session expired
                    Util.showToastMsg(getApplicationContext(), getString(R.string.error_unauthorized));
                    return;
                }

                try {

                    TwilioChatTokenResponse mGetTwilioChatTokenResponse = response.body();
                    if (mGetTwilioChatTokenResponse.getResponseCode() == StatusCode.SUCCESS) {

                        String chatToken = mGetTwilioChatTokenResponse.getChatToken().getTwilioChatToken();

                        Utilities.getInstance(getApplicationContext()).saveStringPreferences("twilioAccessToken", chatToken);
                        accessToken = chatToken;
                        startChatWithToken();
                    } else {
                        Util.showToastMsg(getApplicationContext(), mGetTwilioChatTokenResponse.getMessage());
                    }
                } catch (Exception ex) {
                    Util.showToastMsg(getApplicationContext(), "Something went wrong");
                    rollbar.error(ex,"Hitting Twilio Chat Token Request Error");
                }
            }

            @Override
            public void onFailure(Call<TwilioChatTokenResponse> call, Throwable t) {

                progressBar.dismiss();
                Util.showToastMsg(getApplicationContext(), "Something went wrong, server not responding");

                rollbar.error(t.getMessage() + " :: Error in onFailure in hitTwilioChatTokenRequest");
            }
        });
    }

    // In case of Push Received
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // finish current chat activity and open new one
        Log.d(TAG, "New Intent Called");
        startActivity(intent);
        finish();
    }

    /**
     * The adapter's tap-to-forward callback shows the same transfer dialog on demand, without
     * waiting for the timer.
     */
    @Override
    public void onTapToTextForward() {
        promptForTextForwarding();
    }

    /**
     * Sets RESULT_CANCELED with an empty intent and finishes the activity.
     */
    private void setCanceledResult() {
        Intent result = new Intent();
        setResult(Activity.RESULT_CANCELED, result);
        finish();
    }
}
