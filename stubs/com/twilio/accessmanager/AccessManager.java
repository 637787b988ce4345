// Stand-in for the Twilio AccessManager: holds the token and tells update listeners when it changes.
package com.twilio.accessmanager;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccessManager {
    private final Listener listener;
    private final List<TokenUpdateListener> updateListeners = new CopyOnWriteArrayList<>();
    private String token;

    public AccessManager(String token, Listener listener) {
        this.token = token;
        this.listener = listener;
    }

    public String getToken() {
        return token;
    }

    public void addTokenUpdateListener(TokenUpdateListener l) {
        updateListeners.add(l);
    }

    public void updateToken(String token) {
        this.token = token;
        for (TokenUpdateListener l : updateListeners) {
            new Handler(Looper.getMainLooper()).post(() -> l.onTokenUpdated(token));
        }
    }

    public interface Listener {
        void onTokenWillExpire(AccessManager accessManager);

        void onTokenExpired(AccessManager accessManager);

        void onError(AccessManager accessManager, String message);
    }

    public interface TokenUpdateListener {
        void onTokenUpdated(String token);
    }
}
