// Stand-in for Twilio Video: another participant's published video track; its track is null until subscribed.
package com.twilio.video;

public class RemoteVideoTrackPublication implements VideoTrackPublication {
    final LocalVideoTrack source;
    private RemoteVideoTrack track;

    RemoteVideoTrackPublication(LocalVideoTrack source) {
        this.source = source;
    }

    void subscribe() {
        track = new RemoteVideoTrack(source);
    }

    public RemoteVideoTrack getRemoteVideoTrack() {
        return track;
    }

    @Override
    public VideoTrack getVideoTrack() {
        return track;
    }
}
