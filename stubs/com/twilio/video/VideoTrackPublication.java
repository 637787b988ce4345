// Stand-in for Twilio Video: a published video track.
package com.twilio.video;

public interface VideoTrackPublication {
    VideoTrack getVideoTrack();
}
