/*
 * Analytics sink that writes each event to the debug log and sends nothing elsewhere. Every public
 * method calls log with a fixed event name and whatever values it was given. To add an event, add
 * another one-line method that passes a new name to log.
 */
package org.altano.app.utils;

import android.util.Log;

import java.util.Arrays;

/**
 * Records analytics events in the log only.
 */
public class AnalyticsManager {

    /**
     * Created eagerly when the class loads; the field is public and not final.
     */
    public static AnalyticsManager sharedInstance = new AnalyticsManager();
    private static final String TAG = "Analytics";

    /**
     * Private, so sharedInstance is the only instance.
     */
    private AnalyticsManager() {
    }

    /**
     * Example: log("call_rejected", true, false) writes "call_rejected [true, false]" under the
     * tag "Analytics"; with no values only the event name is written.
     */
    private void log(String event, Object... values) {
        Log.d(TAG, event + (values.length > 0 ? " " + Arrays.toString(values) : ""));
    }

    public void logNewAccountCreated(String loginMethod) { log("new_account_created", loginMethod); }

    public void logUserDialed911() { log("user_dialed_911"); }

    public void logUserDialedVeteransCrisisLine() { log("user_dialed_veterans_crisis_line"); }

    public void logProvidedAdditionalInfoOnPrivacyScreen(boolean provided) { log("privacy_screen_additional_info", provided); }

    public void logOpenedActivity(String title) { log("opened_activity", title); }

    public void logUserTappedUpdateProfileBanner() { log("tapped_update_profile_banner"); }

    public void logUserDonatedContribution() { log("donated_contribution"); }

    public void logOpenedActivityCategory(String title) { log("opened_activity_category", title); }

    public void logOpenedResource(String title) { log("opened_resource", title); }

    public void logUserTappedSendSmsToFavorite() { log("tapped_sms_favorite"); }

    public void logUserTappedVoiceCallFavorite() { log("tapped_voice_call_favorite"); }

    public void logUserTappedVideoCallFavorite() { log("tapped_video_call_favorite"); }

    public void logChatWaitingRoomInteraction(boolean opened) { log("chat_waiting_room_interaction", opened); }

    public void logUserTappedFirstAvailableSms() { log("tapped_first_available_sms"); }

    public void logUserTappedFirstAvailableVoiceCall() { log("tapped_first_available_voice_call"); }

    public void logUserTappedFirstAvailableVideoCall() { log("tapped_first_available_video_call"); }

    public void logChatForwardTextAllPrompt(boolean accepted) { log("chat_forward_text_all_prompt", accepted); }

    public void logAmbassadorToggledUserMode(boolean userMode) { log("ambassador_toggled_user_mode", userMode); }

    public void logChatWaitingRoomUserTapped() { log("chat_waiting_room_user_tapped"); }

    public void logCallRejected(boolean voice, boolean video) { log("call_rejected", voice, video); }

    public void logUserConnectedToV4W() { log("connected_to_v4w"); }

    /**
     * Arrays.toString prints the double as is, e.g. "call_completion [12.5, true, false]".
     */
    public void logCallCompletion(double seconds, boolean voice, boolean video) { log("call_completion", seconds, voice, video); }

    public void logSmsMessageSent(boolean userIsAmbassador) { log("sms_message_sent", userIsAmbassador); }

    public void logChatForwardPrompt(boolean accepted) { log("chat_forward_prompt", accepted); }

    public void logChatForwardImmediateHelpPrompt(boolean accepted) { log("chat_forward_immediate_help_prompt", accepted); }
}
