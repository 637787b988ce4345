// Stand-in for Twilio Video: a video track (renderers are taken and nothing is drawn).
package com.twilio.video;

public abstract class VideoTrack {
    public void addRenderer(VideoRenderer renderer) {
    }

    public void removeRenderer(VideoRenderer renderer) {
    }

    public abstract boolean isEnabled();
}
