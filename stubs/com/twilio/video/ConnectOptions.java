// Stand-in for Twilio Video: token and local video tracks for Video.connect (audio tracks are taken and dropped).
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class ConnectOptions {
    final String token;
    final List<LocalVideoTrack> videoTracks;

    private ConnectOptions(Builder b) {
        token = b.token;
        videoTracks = b.videoTracks;
    }

    public static class Builder {
        private final String token;
        private List<LocalVideoTrack> videoTracks = new ArrayList<>();

        public Builder(String token) {
            this.token = token;
        }

        /**
         * The audio tracks are dropped here, whereas Twilio Video connects with them.
         */
        public Builder audioTracks(List<LocalAudioTrack> tracks) {
            return this;
        }

        public Builder videoTracks(List<LocalVideoTrack> tracks) {
            videoTracks = new ArrayList<>(tracks);
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions(this);
        }
    }
}
