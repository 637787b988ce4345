/*
 * Runs one voice or video call screen, either placing a call (to a chosen user, or to any
 * available ambassador when no user is given) or answering one whose room token arrived in the
 * launching intent. onCreate reads the extras and binds the views, but the call setup only runs
 * once camera and microphone are granted, either at once or later from onRequestPermissionsResult.
 * That setup creates the local tracks, wires the buttons, starts a ringtone, fetches or waits for
 * the token, and arms a 120-second no-answer timeout. The Twilio room and remote-participant
 * listeners feed addParticipant, which switches to the connected layout, configures audio and
 * starts the timer. Hang-up, reject, room failure or disconnect, the cancel broadcast, the timeout
 * and the end of a hotline voice call each end in dismiss, which logs the call length and
 * finishes; onDestroy then releases media, restores audio and posts the recent-activity record.
 */
package org.altano.app.twilio;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalParticipant;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.Participant;
import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoRenderer;
import com.twilio.video.VideoTrack;
import com.twilio.video.VideoTrackPublication;
import com.twilio.video.VideoView;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.Voice;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Collections;
import java.util.Date;

import org.altano.app.AppController;
import org.altano.app.R;
import org.altano.app.models.CallResponse;
import org.altano.app.models.User;
import org.altano.app.utils.AnalyticsManager;
import org.altano.app.utils.Util;
import org.altano.app.utils.Utilities;

import retrofit2.Callback;
import retrofit2.Response;

public class VideoActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on results
     * carrying this value.
     */
    private static final int CAMERA_MIC_PERMISSION_REQUEST_CODE = 1;
    /**
     * Milliseconds handleNonConnection waits for a participant: 120000 ms is two minutes of
     * ringing before the screen closes.
     */
    private static final long CALL_TIME_OUT = 120000;
    private static final String TAG = "VideoActivity";
    /**
     * Local broadcast actions; onCreate registers one receiver per action, so a sender elsewhere
     * in the app can switch this screen to the searching state or to the hotline call.
     */
    public static final String CALLING_AMBASSADORS_BROADCAST = "CALLING_AMBASSADORS_BROADCAST";
    public static final String CALL_VETERANS_HOTLINE_BROADCAST = "CALL_VETERANS_HOTLINE_BROADCAST";
    /**
     * Taken from the "is_video_call" extra, then flipped by the local video button; it decides
     * speaker routing, the thumbnail's visibility and the call type sent to the server.
     */
    private boolean isVideoCall = false;

    /**
     * Room token: for an incoming call it comes from the "access_token" extra, for an outgoing one
     * from the server response, so an empty value at start-up is what marks the call as outgoing.
     */
    private String accessToken;
    /**
     * Callee for an outgoing call; null means either an incoming call or an ambassador search.
     * updateContactedUser may later replace it with the user fetched for the remote identity.
     */
    private User participantUser;
    /**
     * Both times are strings from Utilities.getCallTime; the start is stamped when the chronometer
     * starts, the end on cancel, room disconnect and destroy, and both go to the recent-activity
     * request.
     */
    private String callStartTime = null;
    private String callEndTime = null;
    /**
     * Becomes true when a participant is added or the hotline connects; until then the hang-up
     * button does nothing.
     */
    private boolean isCallConnected = false;
    private CircleImageView ivProfile;
    private TextView tvTitle, tvName, tvAge, tvService, tvComponent, tvVeteran, tvMOS, tvStatus;

    private VideoView primaryVideoView;
    private VideoView thumbnailVideoView;

    /**
     * Whichever VideoView currently renders the local camera, the primary view before a remote
     * video arrives and the thumbnail afterwards; onResume attaches a recreated track to it.
     */
    private VideoRenderer localVideoView;

    private ImageView localVideoActionFab;
    private ImageView muteActionFab;
    private ImageView ivDisconnectCall;
    private ImageView ivAcceptCall, ivRejectCall;
    private Chronometer chronometer;
    private LinearLayout llConnectedButtons, llDisconnectedButtons;
    private AudioManager audioManager;
    /**
     * Microphone mute and audio mode as they were before the call; configureAudio(false) puts both
     * back. The mode is read once in onCreate, before any ringtone changes it.
     */
    private boolean previousMicrophoneMute;
    private int previousAudioMode;
    // Video Stuff
    private LocalParticipant localParticipant;
    /**
     * Identity of the single remote participant shown on screen; removeParticipant ignores
     * everyone else, and updateContactedUser treats it as a numeric user id.
     */
    private String participantIdentity;
    private LocalAudioTrack localAudioTrack;
    private LocalVideoTrack localVideoTrack;
    private CameraCapturer cameraCapturer;
    private LinearLayout llInfo;
    private View audioContent;
    /**
     * Hotline voice call, kept from the moment of dialing so that hang-up and releaseAudioVideo
     * can disconnect it.
     */
    private Call veteransCall;
    private final AlertDialog alertDialog = null;

    /**
     * Ringtone player; each play method creates a new one and stopMusic releases it and sets it to
     * null.
     */
    private MediaPlayer mPlayer;
    private CallCancelReceiver mCallCancelReceiver;
    private Room room;
    private String senderName = "";
    private String senderProfilePic = "";
    private String senderId = "";

    /**
     * Set only when releaseAudioVideo disconnects a live room, so the onDisconnected callback that
     * follows skips resetting audio and buttons on an activity being torn down.
     */
    private boolean disconnectedFromOnDestroy;
    /**
     * Set by addParticipant or by a connected hotline call; the timeout in handleNonConnection
     * closes the screen only while this is still false.
     */
    private boolean isParticipentAdded = false;
    /**
     * The two flags record which media were used, for analytics: they start from the call type and
     * the local video button can set either one to true later in the call.
     */
    private boolean didUseVoiceCall = false;
    private boolean didUseVideoCall = false;
    /**
     * True when no participantUser extra was given, that is when this device is the receiver; only
     * then does onDestroy post a recent-activity record.
     */
    private boolean isRecipientParticipant = false;
    /**
     * From the "show_cadet_consent" extra; presentCadetConsent clears it after showing the dialog
     * once.
     */
    private boolean showCadetConsentDialog = false;
    /**
     * Headset plug receiver bound to this activity; registered in onResume and unregistered in
     * onDestroy.
     */
    private AudioJackReceiver mAudioJackReciver;
    /**
     * Moment the call first connected; dismiss turns it into seconds for analytics and clears it,
     * so a second dismiss logs nothing.
     */
    private Date callStartedDate;

    /**
     * Receives the local CALL_VETERANS_HOTLINE_BROADCAST and dials the hotline with the current
     * token.
     */
    protected BroadcastReceiver veteransCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            callVeteransHotline();
        }
    };

    /**
     * Receives the local CALLING_AMBASSADORS_BROADCAST and resets the header to the searching
     * state.
     */
    protected BroadcastReceiver callingAmbassadorsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showCallingNextAvailableAmbassador();
        }
    };

    /**
     * Routes audio when a wired headset is plugged or unplugged: state 0 (unplugged) turns the
     * speaker on only during a video call, state 1 (plugged) turns it off, and any other state is
     * only logged. The constructor taking the activity is the one this screen uses.
     */
    public static class AudioJackReceiver extends BroadcastReceiver {
        private VideoActivity instance;

        public AudioJackReceiver() {
        }

        public AudioJackReceiver(VideoActivity instance) {
            this.instance = instance;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d(TAG, "Headset is unplugged");
                        if (instance.isVideoCall) instance.togglePhoneSpeaker(true);
                        break;
                    case 1:
                        Log.d(TAG, "Headset is plugged");
                        instance.togglePhoneSpeaker(false);
                        break;
                    default:
                        Log.d(TAG, "I have no idea what the headset state is");
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags let the call show over the lock screen, keep the screen on and hide the
        // status bar; requestWindowFeature has to come before setContentView.
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_video);
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(callingAmbassadorsReceiver,
                        new IntentFilter(CALLING_AMBASSADORS_BROADCAST));

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(veteransCallReceiver,
                        new IntentFilter(CALL_VETERANS_HOTLINE_BROADCAST));

        // Extras must be read before setValues and setAccessToken, since they fill the header and
        // decide whether the call is incoming or outgoing.
        getIntentData();

        // The headset receiver is only created here and is registered in onResume; the cancel
        // receiver is registered right away.
        mAudioJackReciver = new AudioJackReceiver(this);
        mCallCancelReceiver = new CallCancelReceiver();
        registerReceiver();

        primaryVideoView = findViewById(R.id.primary_video_view);
        thumbnailVideoView = findViewById(R.id.thumbnail_video_view);
        audioContent = findViewById(R.id.audio_content);
        localVideoActionFab = findViewById(R.id.local_video_action_fab);
        muteActionFab = findViewById(R.id.mute_action_fab);
        ivDisconnectCall = findViewById(R.id.local_video_disconnect);
        chronometer = findViewById(R.id.chronometer);
        tvTitle = findViewById(R.id.tv_title);
        tvName = findViewById(R.id.tv_name);
        tvAge = findViewById(R.id.tv_age);
        tvService = findViewById(R.id.tv_service);
        tvComponent = findViewById(R.id.tv_component);
        tvVeteran = findViewById(R.id.tv_veteran);
        tvMOS = findViewById(R.id.tv_mos);
        tvStatus = findViewById(R.id.tv_status);
        ivProfile = findViewById(R.id.iv_profile);
        llConnectedButtons = findViewById(R.id.ll_connected_buttons);
        llDisconnectedButtons = findViewById(R.id.ll_disconnected_buttons);
        llInfo = findViewById(R.id.ll_info);
        ivAcceptCall = findViewById(R.id.iv_call_accept);
        ivRejectCall = findViewById(R.id.iv_call_reject);

        // Needs both the views bound above and the extras read earlier.
        setValues();

        /*
         * Enable changing the volume using the up/down keys during a conversation
         */
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Saved before any ringtone or call switches the device to MODE_IN_COMMUNICATION, so the
        // restore in configureAudio(false) returns to the pre-call mode.
        previousAudioMode = audioManager.getMode();

        /*
         * Request permissions.
         */
        if (!checkPermissionForCameraAndMicrophone()) {
            // Without both permissions the rest of the setup is deferred to
            // onRequestPermissionsResult, which repeats the same steps once the user grants them.
            requestPermissionForCameraAndMicrophone();
        } else {
            createAudioAndVideoTracks();
            // The video track is always created enabled, so a voice call turns it off here and
            // shows the audio placeholder instead of the camera preview.
            if (!isVideoCall) {
                enableLocalVideoTrack(false);
                toggleAudioLayout(true);
            }
            intializeUI();
            // Starts the ringtone and either fetches a token for an outgoing call or waits for the
            // user to accept an incoming one.
            setAccessToken();
            // Armed only after setup so the two-minute clock counts from when ringing begins.
            handleNonConnection();
            // Shown over the incoming screen; its buttons either join the room or reject the call.
            if (showCadetConsentDialog) presentCadetConsent();
        }
    }

    /**
     * Records the consent for the sender on the server with the user's stored token, then joins
     * the room the same way the accept button does.
     */
    private void onAcceptCadetConsent(DialogInterface dialog) {
        dialog.dismiss();
        final String accessToken = Utilities.getInstance(this).getStringPreferences("userAccessToken");
        retrofit2.Call<Void> call = AppController.getApiService().giveCadetConsent(accessToken, senderId);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(retrofit2.Call<Void> call, Response<Void> response) {
                // onResponse fires for any HTTP status, so the call proceeds even if the server
                // rejected the consent. On a network failure it proceeds too.
                onConnect();
            }

            @Override
            public void onFailure(retrofit2.Call<Void> call, Throwable t) {
                Log.d(TAG, "Error: " + t.getMessage());
                onConnect();
            }
        });
    }

    /**
     * Refusing consent takes the reject path: the server is told "busy", media are released and
     * the screen closes.
     */
    private void onDenyCadetConsent(DialogInterface dialog) {
        dialog.dismiss();
        onReject();
    }

    /**
     * Builds the consent dialog; because it is cancelable, dismissing it with back or an outside
     * tap runs neither button, leaving the call ringing until accept, reject or the timeout.
     */
    private void presentCadetConsent() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setTitle("Cadet Consent");
        alertDialogBuilder.setMessage("The following message is from someone participating in a study that involves the chat log you are about to enter. Your text, voice, or video exchange with the participant may be observed by researchers for quality assurance purposes. Your personally identifying information will not be looked at by any party involved, nor will your side of the text chat conversation be used in the study. If you give your consent, please hit \u201cyes\u201d to continue with the conversation over this app. Otherwise, please hit \u201cno\u201d and the chat will be moved on to the next available ambassador.");
        alertDialogBuilder.setPositiveButton("yes", (dialog, which) -> {
            onAcceptCadetConsent(dialog);
        });
        alertDialogBuilder.setNegativeButton("no",(dialog, which) -> {
            onDenyCadetConsent(dialog);
        });
        alertDialogBuilder.create().show();

        // the message won't appear twice in the session
        showCadetConsentDialog = false;
    }

    /**
     * The Handler posts to the main thread's looper; the runnable runs once after CALL_TIME_OUT
     * and closes the screen only if neither a room participant nor the hotline has connected by
     * then.
     */
    private void handleNonConnection() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isParticipentAdded) {
                    dismiss();
                }
            }
        }, CALL_TIME_OUT);
    }

    /**
     * Fills the caller header from participantUser when present, otherwise from the sender extras.
     * The name falls back to the user name when empty, and Glide caches the original image bytes
     * on disk with the avatar as placeholder. Also runs again when updateContactedUser fetches the
     * remote user.
     */
    private void setValues() {
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(R.drawable.person_avatar)
                .dontAnimate();
        if (participantUser != null) {
            llInfo.setVisibility(View.VISIBLE);
            if (participantUser.getName() != null && !participantUser.getName().isEmpty()) {
                tvTitle.setText(participantUser.getName());
                tvName.setText(participantUser.getName());
            } else {
                tvTitle.setText(participantUser.getUserName());
                tvName.setText(participantUser.getUserName());
            }
            Integer age = Util.getAge(participantUser);
            // A null age clears the field instead of showing "null".
            tvAge.setText(age != null ? String.valueOf(age) : null);
            tvService.setText(participantUser.getService());
            tvComponent.setText(participantUser.getComponent());
            tvVeteran.setText(participantUser.getVeteran());
            tvMOS.setText(participantUser.getMos());
            if (!TextUtils.isEmpty(participantUser.getProfilePic())) {
                Glide.with(this).asBitmap()
                        .load(participantUser.getProfilePic())
                        .apply(options)
                        .into(ivProfile);
            } else {
                ivProfile.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.person_avatar));
            }
        } else {
            tvTitle.setText(senderName);
            tvName.setText(senderName);
            if (!TextUtils.isEmpty(senderProfilePic)) {
                Glide.with(this).asBitmap()
                        .load(senderProfilePic)
                        .apply(options)
                        .into(ivProfile);
            } else {
                ivProfile.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.person_avatar));
            }
        }
    }

    /**
     * Each missing key keeps its field's default. With no extras at all, isRecipientParticipant
     * stays false and neither media-use flag is set.
     */
    private void getIntentData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("is_video_call")) {
                isVideoCall = bundle.getBoolean("is_video_call");
            }
            // Exactly one of the two flags starts true, mirroring the call type at launch.
            didUseVideoCall = isVideoCall;
            didUseVoiceCall = !isVideoCall;

            if (bundle.containsKey("participantUser")) {
                participantUser = bundle.getParcelable("participantUser");
            }
            // Decided before any server lookup can fill participantUser, so a receiver keeps this
            // flag for the whole call.
            isRecipientParticipant = (participantUser == null);

            if (bundle.containsKey("access_token")) {
                accessToken = bundle.getString("access_token");
            }
            if (bundle.containsKey("sender_name")) {
                senderName = bundle.getString("sender_name");
            }
            if (bundle.containsKey("sender_profile_pic")) {
                senderProfilePic = bundle.getString("sender_profile_pic");
            }
            if (bundle.containsKey("sender_id")) {
                senderId = bundle.getString("sender_id");
            }
            if (bundle.containsKey("show_cadet_consent")) {
                showCadetConsentDialog = bundle.getBoolean("show_cadet_consent");
            }
        }
    }

    /**
     * Swaps only the audio placeholder and the primary video; the thumbnail's visibility is left
     * unchanged.
     */
    private void toggleAudioLayout(boolean isAudio) {
        if (isAudio) {
            audioContent.setVisibility(View.VISIBLE);
            primaryVideoView.setVisibility(View.GONE);
        } else {
            audioContent.setVisibility(View.GONE);
            primaryVideoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Each entry in grantResults must be PERMISSION_GRANTED; a single denial of either camera
        // or microphone leaves the call unset.
        if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE) {
            boolean cameraAndMicPermissionGranted = true;

            for (int grantResult : grantResults) {
                cameraAndMicPermissionGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }

            if (cameraAndMicPermissionGranted) {
                // Same setup as in onCreate, run here once the grant arrives.
                createAudioAndVideoTracks();
                setAccessToken();
                if (!isVideoCall) {
                    enableLocalVideoTrack(false);
                    toggleAudioLayout(true);
                }
                intializeUI();
                handleNonConnection();
                if (showCadetConsentDialog) presentCadetConsent();
            } else {
                // On denial only a toast is shown and none of the call setup above runs.
                Toast.makeText(this,
                        R.string.permissions_needed,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        // Pairs with onPause: the camera track released there is recreated here, enabled only for
        // a video call, and published again if the room is already joined.
        super.onResume();
        Log.e("onResume", "Resume");
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Registered on every resume; the matching unregister happens in onDestroy.
        registerReceiver(mAudioJackReciver, filter);
        if (localVideoTrack == null && checkPermissionForCameraAndMicrophone()) {
            // The new track keeps the camera off when the call is a voice call or video was
            // turned off.
            localVideoTrack = LocalVideoTrack.create(this,
                    isVideoCall,
                    cameraCapturer);
            localVideoTrack.addRenderer(localVideoView);

            if (localParticipant != null) {
                localParticipant.publishTrack(localVideoTrack);
            }
        }
    }

    @Override
    protected void onPause() {
        // Unpublishing before release lets the remote side see the track removed; releasing frees
        // the camera while the screen is in the background.
        Log.e("onResume", "Pause");
        try {
            if (localVideoTrack != null) {
                if (localParticipant != null) {
                    localParticipant.unpublishTrack(localVideoTrack);
                }
                localVideoTrack.release();

                localVideoTrack = null;
            }
        } catch (Exception e) {
            // Errors here are only logged so that super.onPause still runs.
            Log.e("EException", e.getMessage());
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The local broadcast receivers registered in onCreate are removed first, outside the try,
        // so they are dropped even if cleanup fails.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(callingAmbassadorsReceiver);
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(veteransCallReceiver);
        try {
            Log.e("onResume", "Destroy");
            // Stamped before setRecentActivity reads it at the end of this method.
            callEndTime = Utilities.getCallTime();
            // The capturer is null when camera or microphone permission was refused.
            if (cameraCapturer != null) cameraCapturer.stopCapture();
            cameraCapturer = null;
            unregisterReceiver(mAudioJackReciver);
            unregisterReceiver();
            stopMusic();
            /*
             * Always disconnect from the room before leaving the Activity to
             * ensure any memory allocated to the Room resource is freed.
             */
            configureAudio(false);
            // Runs after configureAudio(false) so the saved audio state is restored before the
            // room and the hotline call are torn down.
            releaseAudioVideo();
            AppController.getInstance().setCallConnected(false);
            // Last, so that both call times are already set when the record is built.
            setRecentActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("onResume: ", "Calling Destroy");
        super.onDestroy();
    }

    /**
     * Tears down the room, both local tracks and the hotline call, setting each reference to null;
     * several exit paths call it, and a second call finds nothing left to release.
     */
    private void releaseAudioVideo() {
        if (room != null && room.getState() != Room.State.DISCONNECTED) {
            room.disconnect();
            // Tells the onDisconnected callback triggered by this disconnect to skip its UI reset.
            disconnectedFromOnDestroy = true;
        }

        if (localAudioTrack != null) {
            localAudioTrack.release();
            localAudioTrack = null;
        }
        if (localVideoTrack != null) {
            localVideoTrack.release();
            localVideoTrack = null;
        }
        if (veteransCall != null) {
            veteransCall.disconnect();
            veteransCall = null;
        }
    }

    /**
     * True only when both the camera and the microphone are granted.
     */
    private boolean checkPermissionForCameraAndMicrophone() {
        int resultCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int resultMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        return resultCamera == PackageManager.PERMISSION_GRANTED &&
                resultMic == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForCameraAndMicrophone() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO},
                CAMERA_MIC_PERMISSION_REQUEST_CODE);
    }

    /**
     * Creates an enabled microphone track and an enabled front-camera track and shows the camera
     * mirrored in the primary view as a self-preview. If creation throws, the exception is printed
     * and any field not yet assigned stays null; connectToRoom leaves null tracks out.
     */
    private void createAudioAndVideoTracks() {
        try {
            // Share your microphone
            localAudioTrack = LocalAudioTrack.create(this, true);
            // Share your camera
            cameraCapturer = new CameraCapturer(this, CameraCapturer.CameraSource.FRONT_CAMERA);
            localVideoTrack = LocalVideoTrack.create(this,
                    true,
                    cameraCapturer);
            primaryVideoView.setMirror(true);
            localVideoTrack.addRenderer(primaryVideoView);
            localVideoView = primaryVideoView;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty token means an outgoing call: the status shows ringing or the ambassador search,
     * the outgoing tone plays, the accept button is hidden and the token is requested. Otherwise
     * the call is incoming: the incoming tone plays and the room is joined only on accept.
     */
    private void setAccessToken() {
        /*
         * Configure the access token
         */
        if (TextUtils.isEmpty(accessToken)) {
            if (participantUser == null) {
                showCallingNextAvailableAmbassador();
            } else {
                tvStatus.setText(R.string.ringing_text);
            }
            playOutGoingMusic();
            ivAcceptCall.setVisibility(View.GONE);
            retrieveAccessTokenFromServer();
        } else {
            tvStatus.setText(R.string.incoming_text);
            playIncomingMusic();
        }
    }

    /**
     * Joins the room named by the token, publishing whichever local tracks exist; all later room
     * events arrive at roomListener. Needs accessToken set first.
     */
    private void connectToRoom() {
        try {
            ConnectOptions.Builder connectOptionsBuilder = new ConnectOptions.Builder(accessToken);
            if (localAudioTrack != null) {
                connectOptionsBuilder.audioTracks(Collections.singletonList(localAudioTrack));
            }
            if (localVideoTrack != null) {
                connectOptionsBuilder.videoTracks(Collections.singletonList(localVideoTrack));
            }
            room = Video.connect(this, connectOptionsBuilder.build(), roomListener());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the five call buttons; onDisconnected runs it again.
     */
    private void intializeUI() {
        localVideoActionFab.setOnClickListener(localVideoClickListener());
        ivDisconnectCall.setOnClickListener(disconnectClickListener());
        muteActionFab.setOnClickListener(muteClickListener());
        ivAcceptCall.setOnClickListener(connectClickListener());
        ivRejectCall.setOnClickListener(rejectClickListener());
    }

    /**
     * Marks the call as connected when the first remote participant is seen. It returns at once
     * while the thumbnail is visible, which happens after a remote video moves the local preview
     * there during a video call or after the local video button turns video on. callStartedDate is
     * kept from the first run, so the logged duration counts from the first connection.
     */
    private void addParticipant(Participant participant) {
        if (thumbnailVideoView.getVisibility() == View.VISIBLE) {
            return;
        }

        /*
         * This app only displays video for one additional participant per Room
         */
        participantIdentity = participant.getIdentity();

        /*
         * Add participant renderer, if participant has video
         */
        // The track is null until it is subscribed; onVideoTrackSubscribed then runs this again.
        if (participant.getVideoTracks().size() > 0 && participant.getVideoTracks().get(0).getVideoTrack() != null) {
            // A published but not yet subscribed track has no VideoTrack here;
            // onVideoTrackSubscribed calls this method again once it does.
            addParticipantVideo(participant.getVideoTracks().get(0).getVideoTrack());
        }
        // The ringtone is stopped before audio is switched to call mode.
        stopMusic();
        configureAudio(true);
        Util.showToastMsg(this, "Call connected");
        tvStatus.setText(R.string.you_are_talking_with);
        isParticipentAdded = true;
        llDisconnectedButtons.setVisibility(View.GONE);
        llConnectedButtons.setVisibility(View.VISIBLE);
        isCallConnected = true;
        if (callStartedDate == null) {
            callStartedDate = new Date();
        }
        showChronometer();
        // Fetches the remote user's profile so the header shows who actually answered, for example
        // an ambassador found by the server.
        updateContactedUser(participantIdentity);
    }

    /**
     * Only a numeric identity is looked up: "42" becomes getUserWithId(token, 42), while a
     * non-numeric identity returns without a request. A 401 shows the unauthorized message, a
     * success replaces participantUser and redraws the header, and a network failure is ignored.
     */
    private void updateContactedUser(String callee) {
        int id;
        try {
            id = Integer.parseInt(callee);
        } catch (NumberFormatException nfe) {
            return;
        }
        final String accessToken = Utilities.getInstance(this).getStringPreferences("userAccessToken");
        retrofit2.Call<User> call = AppController.getApiService().getUserWithId(accessToken, id);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(retrofit2.Call<User> call, Response<User> response) {
                if (response.code() == 401) {
                    Util.showToastMsg(getApplicationContext(), getString(R.string.error_unauthorized));
                    return;
                }
                if (response.isSuccessful()) {
                    participantUser = response.body();
                    setValues();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<User> call, Throwable t) {

            }
        });
    }

    /**
     * The local preview moves to the thumbnail before the remote track takes the primary view; the
     * remote image is not mirrored.
     */
    private void addParticipantVideo(VideoTrack videoTrack) {
        moveLocalVideoToThumbnailView();
        primaryVideoView.setMirror(false);
        videoTrack.addRenderer(primaryVideoView);
    }

    /**
     * Runs only while the thumbnail is hidden, and makes it visible only for a video call, so a
     * voice call moves the renderer without showing it. The thumbnail is mirrored only for the
     * front camera. Any exception is printed and the rest of the move is skipped.
     */
    private void moveLocalVideoToThumbnailView() {
        try {
            if (thumbnailVideoView.getVisibility() == View.GONE) {
                if (isVideoCall) thumbnailVideoView.setVisibility(View.VISIBLE);
                localVideoTrack.removeRenderer(primaryVideoView);
                localVideoTrack.addRenderer(thumbnailVideoView);
                localVideoView = thumbnailVideoView;
                thumbnailVideoView.setMirror(cameraCapturer.getCameraSource() ==
                        CameraCapturer.CameraSource.FRONT_CAMERA);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Acts only for the participant currently shown: it detaches that participant's video, if any,
     * and ends the call.
     */
    private void removeParticipant(Participant participant) {
        if (!participant.getIdentity().equals(participantIdentity)) {
            return;
        }
        /*
         * Remove participant renderer
         */
        if (participant.getVideoTracks().size() > 0 && participant.getVideoTracks().get(0).getVideoTrack() != null) {
            removeParticipantVideo(participant.getVideoTracks().get(0).getVideoTrack());
        }
        dismiss();
    }

    private void removeParticipantVideo(VideoTrack videoTrack) {
        videoTrack.removeRenderer(primaryVideoView);
    }

    /**
     * Room events: joining, failure and disconnect, plus participants arriving after this device
     * joined.
     */
    private Room.Listener roomListener() {
        return new Room.Listener() {
            @Override
            public void onConnected(Room room) {
                // Kept so that onResume and onPause can publish and unpublish the recreated camera
                // track.
                localParticipant = room.getLocalParticipant();
                setTitle(room.getName());
                Log.e(TAG, room.getName());

                // Only the first remote participant already in the room gets a listener and is
                // shown.
                if (room.getRemoteParticipants().size() > 0) {
                    room.getRemoteParticipants().get(0).setListener(remoteParticipantListener());
                    addParticipant(room.getRemoteParticipants().get(0));
                }
            }

            @Override
            public void onReconnecting(@NonNull Room room, @NonNull TwilioException twilioException) {

            }

            @Override
            public void onReconnected(@NonNull Room room) {

            }

            @Override
            public void onConnectFailure(Room room, TwilioException e) {
                // A failed join is reported to the server as "busy" and then handled like a
                // rejection.
                cancelCall("busy");
                stopMusic();
                configureAudio(false);
                releaseAudioVideo();
                Util.showToastMsg(VideoActivity.this, "Failed to connect");

                dismiss();
            }

            @Override
            public void onDisconnected(Room room, TwilioException e) {
                // Both references are cleared so that releaseAudioVideo and the hang-up button
                // don't touch a room that is gone.
                localParticipant = null;
                VideoActivity.this.room = null;
                // Only reinitialize the UI if disconnect was not called from onDestroy()
                if (!disconnectedFromOnDestroy) {
                    configureAudio(false);
                    intializeUI();
                }
                // Any room disconnect, from either side, ends the screen.
                callEndTime = Utilities.getCallTime();
                dismiss();
            }

            @Override
            public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {
                // The participant's track subscriptions now reach remoteParticipantListener;
                // addParticipant itself runs from onVideoTrackSubscribed.
                remoteParticipant.setListener(remoteParticipantListener());
                if (remoteParticipant.getRemoteVideoTracks().size() > 0
                        && remoteParticipant.getRemoteVideoTracks().get(0).getVideoTrack() != null) {
                    addParticipantVideo(remoteParticipant.getRemoteVideoTracks().get(0).getVideoTrack());
                }
            }

            @Override
            public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
            }

            @Override
            public void onRecordingStarted(@NonNull Room room) {
                Log.d(TAG, "onRecordingStarted");
            }

            @Override
            public void onRecordingStopped(@NonNull Room room) {
                Log.d(TAG, "onRecordingStopped");
            }
        };
    }

    /**
     * Resetting the base to now makes the timer show 00:00 at connection; the start time for the
     * recent-activity record is stamped at the same moment.
     */
    private void showChronometer() {
        chronometer.setVisibility(View.VISIBLE);
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
        callStartTime = Utilities.getCallTime();
    }

    /**
     * Only video events are handled: a subscription makes the participant count as connected, an
     * unsubscription detaches the renderer, and enable or disable switches between the video and
     * audio layouts.
     */
    private RemoteParticipant.Listener remoteParticipantListener() {
        return new RemoteParticipant.Listener() {
            @Override
            public void onAudioTrackPublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {

            }

            @Override
            public void onAudioTrackSubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {

            }

            @Override
            public void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, TwilioException twilioException) {

            }

            @Override
            public void onAudioTrackUnpublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {

            }

            @Override
            public void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {

            }

            @Override
            public void onVideoTrackPublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {

            }

            @Override
            public void onVideoTrackSubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {
                Log.e("onVideoTrackAdded", String.valueOf(remoteVideoTrack.isEnabled()));
                // For a participant who joined after this device, this is the point where the call
                // counts as connected.
                addParticipant(remoteParticipant);
            }

            @Override
            public void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, TwilioException twilioException) {

            }

            @Override
            public void onVideoTrackUnpublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {

            }

            @Override
            public void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {
                Log.e("onVideoTrackRemoved", String.valueOf(remoteVideoTrack.isEnabled()));
                // Only the renderer is removed; the call itself goes on.
                removeParticipantVideo(remoteVideoTrack);
            }

            @Override
            public void onDataTrackPublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {

            }

            @Override
            public void onDataTrackSubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {

            }

            @Override
            public void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, TwilioException twilioException) {

            }

            @Override
            public void onDataTrackUnpublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {

            }

            @Override
            public void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {

            }

            @Override
            public void onVideoTrackEnabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
                // When the remote side turns video on, the video layout replaces the audio
                // placeholder; onVideoTrackDisabled below switches back.
                toggleAudioLayout(false);
                Log.e("onVideoTrackEnabled", String.valueOf(remoteVideoTrackPublication.getRemoteVideoTrack().isEnabled()));
            }

            @Override
            public void onVideoTrackDisabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
                toggleAudioLayout(true);
                Log.e("onVideoTrackDisabled", String.valueOf(remoteVideoTrackPublication.getRemoteVideoTrack().isEnabled()));
            }

            @Override
            public void onAudioTrackEnabled(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication) {
            }

            @Override
            public void onAudioTrackDisabled(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication) {

            }
        };
    }

    private View.OnClickListener connectClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConnect();
            }
        };
    }

    /**
     * The accept button and the cadet consent both come here: the in-call buttons appear and the
     * room is joined with the token taken from the intent.
     */
    private void onConnect() {
        llDisconnectedButtons.setVisibility(View.GONE);
        llConnectedButtons.setVisibility(View.VISIBLE);
        stopMusic();
        connectToRoom();
    }

    private View.OnClickListener disconnectClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before a connection the button does nothing.
                if (!isCallConnected) return;
                try {
                    // Both the room and the hotline call are disconnected, the server is told
                    // "cancel", then audio is restored, media released and the screen closed; any
                    // exception is swallowed.
                    if (room != null) {
                        room.disconnect();
                    }
                    if (veteransCall != null) {
                        veteransCall.disconnect();
                    }
                    cancelCall("cancel");
                    stopMusic();
                    configureAudio(false);
                    releaseAudioVideo();
                    dismiss();
                } catch (Exception ex) {

                }
            }
        };
    }

    private View.OnClickListener rejectClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReject();
            }
        };
    }

    /**
     * Logs the rejection with the media used, tells the server "busy", restores audio, releases
     * media and closes.
     */
    private void onReject() {
        AnalyticsManager.sharedInstance.logCallRejected(didUseVoiceCall, didUseVideoCall);

        cancelCall("busy");
        stopMusic();
        configureAudio(false);
        releaseAudioVideo();
        dismiss();
    }

    private View.OnClickListener localVideoClickListener() {
        return new View.OnClickListener() {
            /*
             * Toggle local video track
             */
            @Override
            public void onClick(View v) {
                // Toggles from the track's current state; isVideoCall follows it, so headset
                // events and configureAudio route audio by the new choice.
                boolean enable = !localVideoTrack.isEnabled();
                enableLocalVideoTrack(enable);
                isVideoCall = enable;
                // Without a headset the speaker follows video: on for video, earpiece for voice.
                if (!isHeadsetOn()) {
                    togglePhoneSpeaker(enable);
                }
                if (enable) {
                    thumbnailVideoView.setVisibility(View.VISIBLE);
                    thumbnailVideoView.bringToFront();
                    didUseVideoCall = true;
                } else {
                    thumbnailVideoView.setVisibility(View.GONE);
                    didUseVoiceCall = true;
                }
            }
        };
    }

    /**
     * Below API 23 it asks the audio manager for a wired headset or A2DP; from API 23 it scans
     * output devices for wired headphones, A2DP or SCO. An empty device list gives false.
     */
    private boolean isHeadsetOn() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            return (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn());
        } else {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (int i = 0; i < devices.length; i++) {

                AudioDeviceInfo device = devices[i];
                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Does nothing when there is no local track; otherwise the button icon shows the new state.
     */
    private void enableLocalVideoTrack(boolean enable) {
        if (localVideoTrack != null) {
            localVideoTrack.enable(enable);
            int icon = enable ?
                    R.drawable.video : R.drawable.reject_video;
            localVideoActionFab.setImageDrawable(
                    ContextCompat.getDrawable(this, icon));
        }
    }

    private View.OnClickListener muteClickListener() {
        return new View.OnClickListener() {
            /*
             * Mute local media track
             */
            @Override
            public void onClick(View v) {
                // Flips the microphone track and sets the icon to match; nothing happens without a
                // track.
                if (localAudioTrack != null) {
                    boolean enable = !localAudioTrack.isEnabled();
                    localAudioTrack.enable(enable);
                    int icon = enable ?
                            R.drawable.unmute : R.drawable.mute;
                    muteActionFab.setImageDrawable(ContextCompat.getDrawable(
                            VideoActivity.this, icon));
                }
            }
        };
    }

    /**
     * Asks the server to place the call: to participantUser's id when set, otherwise to any
     * available ambassador, with type "video" or "voice" from isVideoCall. A success with a body
     * stores the sender token and joins the room at once, with no accept step. Any other result
     * shows only a toast, and the timeout later closes the screen.
     */
    private void retrieveAccessTokenFromServer() {
        String pref = Utilities.getInstance(this).getStringPreferences("userAccessToken");
        String type = isVideoCall ? "video" : "voice";
        retrofit2.Call<CallResponse> call = participantUser != null ?
                AppController.getApiService().callUser(pref, participantUser.getId(), type) :
                AppController.getApiService().callAvailableAmbassador(pref, type);
        call.enqueue(new Callback<CallResponse>() {
            @Override
            public void onResponse(retrofit2.Call<CallResponse> call, Response<CallResponse> response) {
                CallResponse res = response.body();
                if (response.isSuccessful() && res != null) {
                    accessToken = res.getSenderAccessToken();
                    Log.e("Sender Token", "received");
                    connectToRoom();
                } else {
                    Toast.makeText(VideoActivity.this,
                            R.string.error_retrieving_access_token, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<CallResponse> call, Throwable t) {

                Toast.makeText(VideoActivity.this,
                        R.string.error_retrieving_access_token, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Tells the server the call ended with the given type, "busy" on reject or failure and
     * "cancel" on hang-up; the reply is ignored.
     */
    private void cancelCall(String type) {
        String pref = Utilities.getInstance(this).getStringPreferences("userAccessToken");
        retrofit2.Call<Void> call = AppController.getApiService().cancelCall(pref, type);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(retrofit2.Call<Void> call, Response<Void> response) {

            }

            @Override
            public void onFailure(retrofit2.Call<Void> call, Throwable t) {

            }
        });
    }

    /*
     * Configure audio for a call, or reset the audio configuration back to its previous state.
     */
    private void configureAudio(boolean enable) {
        if (enable) {
            /*
             * Request audio focus before making any device switch.
             */
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            /*
             * Use MODE_IN_COMMUNICATION as the default audio mode. It is required
             * to be in this mode when playout and/or recording starts for
             * best possible VoIP performance. Some devices have difficulties with
             * speaker mode if this is not set.
             */
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            // A video call uses the speaker unless a headset is present; a voice call always uses
            // the earpiece.
            if (isVideoCall)
                togglePhoneSpeaker(!isHeadsetOn());
            else
                audioManager.setSpeakerphoneOn(false);

            /*
             * Always disable microphone mute during a WebRTC call.
             */
            previousMicrophoneMute = audioManager.isMicrophoneMute();
            // The mute state is saved just before being cleared, so the restore branch gives it
            // back; a restore with no earlier enable uses the field's default, false.
            audioManager.setMicrophoneMute(false);
        } else {
            // Undoes the enable branch: mode, focus and mute go back and the speaker is turned
            // off.
            audioManager.setMode(previousAudioMode);
            audioManager.abandonAudioFocus(null);
            audioManager.setMicrophoneMute(previousMicrophoneMute);
            audioManager.setSpeakerphoneOn(false);
        }
    }

    /**
     * Loops the incoming ringtone until stopMusic. It uses the same audio focus and mode as a
     * call, with the speaker on unless a headset is present.
     */
    private void playIncomingMusic() {
        try {
            mPlayer = MediaPlayer.create(this, R.raw.incoming);
            /*
             * Request audio focus before making any device switch.
             */
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            /*
             * Use MODE_IN_COMMUNICATION as the default audio mode. It is required
             * to be in this mode when playout and/or recording starts for
             * best possible VoIP performance. Some devices have difficulties with
             * speaker mode if this is not set.
             */
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            togglePhoneSpeaker(!isHeadsetOn());

            mPlayer.setLooping(true); // Set looping
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loops the outgoing tone on the earpiece until stopMusic.
     */
    private void playOutGoingMusic() {
        try {

            mPlayer = MediaPlayer.create(this, R.raw.outgoing);
            /*
             * Request audio focus before making any device switch.
             */
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            /*
             * Use MODE_IN_COMMUNICATION as the default audio mode. It is required
             * to be in this mode when playout and/or recording starts for
             * best possible VoIP performance. Some devices have difficulties with
             * speaker mode if this is not set.
             */
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            audioManager.setSpeakerphoneOn(false);

            mPlayer.setLooping(true); // Set looping
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no player exists, so every exit path can call it; errors are only printed.
     */
    private void stopMusic() {
        try {
            if (mPlayer != null) {
                // A new player is created by each play method, so this one is released.
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing before onCreate sets audioManager.
     */
    private void togglePhoneSpeaker(boolean enable) {
        if (audioManager != null) {
            if (enable) {
                audioManager.setSpeakerphoneOn(true);
            } else {
                audioManager.setSpeakerphoneOn(false);
            }
        }
    }

    /**
     * Local broadcasts with this action reach CallCancelReceiver, which ends the screen.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.adc.oz.action.twilio.cancel");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mCallCancelReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mCallCancelReceiver);
    }

    /**
     * Empty on purpose, so the back key cannot leave a call; the screen closes only through the
     * call buttons or a call ending.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Only the receiving side reports. If the call never connected, the start time is null and is
     * set to the end time, giving a record of zero length.
     */
    private void setRecentActivity() {
        if (isRecipientParticipant) {
            String callType = isVideoCall ? "video" : "voice";
            if (callStartTime == null) callStartTime = callEndTime;
            Log.e("Error", "Start Time: " + callStartTime + " ; End Time: " + callEndTime + " Call Type: " + callType);
            try {
                hitRecentActivityRequest(callType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When offline it shows a toast and sends nothing. senderId must parse as an integer;
     * otherwise parseInt throws, setRecentActivity catches it and no record is sent.
     */
    private void hitRecentActivityRequest(String callType) {
        if (!Util.isConnectingToInternet(this)) {
            Util.showToastMsg(this, "Please make sure your device is connected with internet.");
        } else {

            String accessToken = Utilities.getInstance(this).getStringPreferences("userAccessToken");
            retrofit2.Call<Void> call = AppController.getApiService().addRecentActivity(accessToken, Integer.parseInt(senderId), callStartTime, callEndTime, callType);
            call.enqueue(new retrofit2.Callback<Void>() {
                @Override
                public void onResponse(retrofit2.Call<Void> call, Response<Void> response) {
                    // 401 and 5xx replies are shown to the user, other results are only logged.
                    if (response.code() == 401) {
                        Util.showToastMsg(getApplicationContext(), getString(R.string.error_unauthorized));
                    } else if (response.code() >= 500) {
                        Util.showToastMsg(VideoActivity.this, "Something went wrong, server not responding");
                    } else if (response.isSuccessful()) {
                        Log.e("Add Recent Activity", "Successful");
                    } else {
                        Log.e("Add Recent Activity", "Unsuccessful");
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<Void> call, Throwable t) {
                    Log.e("Failure", t.toString());
                }
            });
        }
    }

    /**
     * Non-static so it can reach the activity's fields: it stamps the end time and closes the
     * screen.
     */
    public class CallCancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Message received", "Got here");
            try {
                callEndTime = Utilities.getCallTime();
                dismiss();
            } catch (Exception ex) {
                Log.d("Exception called", ex.getMessage());
            }
        }
    }

    /**
     * Shows the ambassador search state: avatar placeholder and empty profile fields.
     */
    private void showCallingNextAvailableAmbassador() {
        tvStatus.setText(R.string.searching_for_ambassadors);
        ivProfile.setImageDrawable(ContextCompat.
                getDrawable(VideoActivity.this,
                        R.drawable.person_avatar));
        tvName.setText(null);
        tvAge.setText(null);
        tvService.setText(null);
        tvComponent.setText(null);
        tvVeteran.setText(null);
        tvMOS.setText(null);
    }

    private void callVeteransHotline() {
        // The hotline reuses the call's token and does nothing without one, as before the
        // server's token response.
        if (TextUtils.isEmpty(this.accessToken)) {
            return;
        }

        ivProfile.setImageDrawable(ContextCompat.
                getDrawable(VideoActivity.this,
                        R.drawable.person_avatar));
        // The header switches to the hotline before dialing.
        tvName.setText("Veterans Hotline");
        tvAge.setText(null);
        tvService.setText(null);
        tvComponent.setText(null);
        tvVeteran.setText(null);
        tvMOS.setText(null);

        // A connected hotline call stops the ringtone and counts as connected, so hang-up works
        // and the call is timed; a failed or ended call closes the screen.
        Call.Listener callListener = new Call.Listener() {
            @Override
            public void onConnected(Call call) {
                stopMusic();
                veteransCall = call;
                isCallConnected = true;
                // Keeps the connection timeout from closing the screen during the hotline call.
                isParticipentAdded = true;
                if (callStartedDate == null) {
                    callStartedDate = new Date();
                }
                tvStatus.setText(R.string.you_are_talking_with);
                AnalyticsManager.sharedInstance.logUserConnectedToV4W();
            }

            @Override
            public void onConnectFailure(Call call, CallException e) {
                dismiss();
            }

            @Override
            public void onDisconnected(Call call, CallException e) {
                dismiss();
            }
        };

        // The call is kept while it rings too, so hang-up and releaseAudioVideo can reach it.
        veteransCall = Voice.call(this,
                this.accessToken,
                null,
                callListener);
    }

    /**
     * Logs the call length once, then finishes; onDestroy does the release. For example, if the
     * call connected at 10:00:00.000 and this runs at 10:01:35.500, the difference is 95500 ms /
     * 1000 = 95.5 seconds.
     */
    private void dismiss() {
        if (callStartedDate != null) {
            Date now = new Date();
            // find the time difference in seconds
            double difference = (now.getTime() - callStartedDate.getTime()) / 1000d;

            AnalyticsManager.sharedInstance.logCallCompletion(difference, didUseVoiceCall, didUseVideoCall);
            // Hang-up and the room's or hotline's disconnect both reach here; log completion once.
            callStartedDate = null;
        }

        finish();
    }
}
