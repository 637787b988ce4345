// Stand-in for Twilio Video: a type in RemoteParticipant.Listener callbacks (audio and data tracks are not modelled).
package com.twilio.video;

public class RemoteAudioTrackPublication {
    RemoteAudioTrackPublication() {
    }
}
