// Stand-in for Twilio Voice: a call whose connect and disconnect reach its listener (posted to the main looper).
package com.twilio.voice;

public class Call {
    private final Listener listener;
    private State state = State.CONNECTING;

    Call(Listener listener) {
        this.listener = listener;
    }

    /**
     * Any non-empty token connects here, with no network, unlike Twilio Voice, which has its
     * service check the token.
     */
    void connect(boolean ok) {
        if (state != State.CONNECTING) {
            return;
        }
        if (ok) {
            state = State.CONNECTED;
            listener.onConnected(this);
        } else {
            state = State.DISCONNECTED;
            listener.onConnectFailure(this, new CallException("Invalid access token"));
        }
    }

    public void disconnect() {
        if (state != State.DISCONNECTED) {
            state = State.DISCONNECTED;
            Voice.post(() -> listener.onDisconnected(this, null));
        }
    }

    public enum State { CONNECTING, CONNECTED, DISCONNECTED }

    public interface Listener {
        void onConnected(Call call);

        void onConnectFailure(Call call, CallException e);

        void onDisconnected(Call call, CallException e);
    }
}
