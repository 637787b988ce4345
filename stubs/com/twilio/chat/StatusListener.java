// Stand-in for the Twilio Chat SDK: an asynchronous completion callback.
package com.twilio.chat;

public abstract class StatusListener {
    public abstract void onSuccess();

    public void onError(ErrorInfo errorInfo) {
    }
}
