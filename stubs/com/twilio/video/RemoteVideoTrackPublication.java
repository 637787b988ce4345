// Stand-in for Twilio Video: another participant's published (and here always subscribed) video track.
package com.twilio.video;

public class RemoteVideoTrackPublication implements VideoTrackPublication {
    private final RemoteVideoTrack track;

    RemoteVideoTrackPublication(RemoteVideoTrack track) {
        this.track = track;
    }

    public RemoteVideoTrack getRemoteVideoTrack() {
        return track;
    }

    @Override
    public VideoTrack getVideoTrack() {
        return track;
    }
}
