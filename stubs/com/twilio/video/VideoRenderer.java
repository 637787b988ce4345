// Stand-in for Twilio Video: something a video track renders into.
package com.twilio.video;

public interface VideoRenderer {
}
