// Stand-in for Twilio Video: the camera track of this device; enabling or disabling it reaches the room.
package com.twilio.video;

import android.content.Context;

public class LocalVideoTrack extends VideoTrack {
    private boolean enabled;
    LocalParticipant participant;

    private LocalVideoTrack(boolean enabled) {
        this.enabled = enabled;
    }

    public static LocalVideoTrack create(Context context, boolean enabled, CameraCapturer capturer) {
        return new LocalVideoTrack(enabled);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void enable(boolean enable) {
        if (enabled != enable) {
            enabled = enable;
            if (participant != null) {
                for (RemoteParticipant rp : participant.views()) {
                    rp.enabled(this, enable);
                }
            }
        }
    }

    public void release() {
    }
}
