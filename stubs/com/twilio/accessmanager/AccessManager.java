// Stand-in for the Twilio AccessManager: tells update listeners when the token changes.
package com.twilio.accessmanager;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccessManager {
    private final List<TokenUpdateListener> updateListeners = new CopyOnWriteArrayList<>();

    /**
     * The token and listener are ignored here, so the expiry and error callbacks never fire,
     * unlike the real manager.
     */
    public AccessManager(String token, Listener listener) {
    }

    public void addTokenUpdateListener(TokenUpdateListener l) {
        updateListeners.add(l);
    }

    public void updateToken(String token) {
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
