// Stand-in for Twilio Video: another participant's video track; its state follows the sender's LocalVideoTrack.
package com.twilio.video;

public class RemoteVideoTrack extends VideoTrack {
    final LocalVideoTrack source;

    RemoteVideoTrack(LocalVideoTrack source) {
        this.source = source;
    }

    @Override
    public boolean isEnabled() {
        return source.isEnabled();
    }
}
