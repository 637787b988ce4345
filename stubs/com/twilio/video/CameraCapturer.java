// Stand-in for Twilio Video: a camera source that captures nothing.
package com.twilio.video;

import android.content.Context;

public class CameraCapturer {
    private final CameraSource source;

    public CameraCapturer(Context context, CameraSource source) {
        this.source = source;
    }

    public CameraSource getCameraSource() {
        return source;
    }

    public void stopCapture() {
    }

    public enum CameraSource { FRONT_CAMERA }
}
