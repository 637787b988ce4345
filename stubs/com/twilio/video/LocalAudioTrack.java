// Stand-in for Twilio Video: the microphone track (no audio).
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack {
    private boolean enabled;

    private LocalAudioTrack(boolean enabled) {
        this.enabled = enabled;
    }

    public static LocalAudioTrack create(Context context, boolean enabled) {
        return new LocalAudioTrack(enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void enable(boolean enable) {
        enabled = enable;
    }

    /**
     * Does nothing here, whereas Twilio Video frees the track.
     */
    public void release() {
    }
}
