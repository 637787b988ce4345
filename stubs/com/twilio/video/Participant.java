// Stand-in for Twilio Video: what every participant exposes.
package com.twilio.video;

import java.util.List;

public interface Participant {
    String getIdentity();

    List<? extends VideoTrackPublication> getVideoTracks();
}
