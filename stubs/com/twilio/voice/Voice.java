// Stand-in for Twilio Voice: a call connects when given a non-empty token (no telephone network).
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class Voice {
    public static Call call(Context context, String accessToken, Map<String, String> params, Call.Listener listener) {
        Call call = new Call(listener);
        post(() -> call.connect(accessToken != null && !accessToken.isEmpty()));
        return call;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
