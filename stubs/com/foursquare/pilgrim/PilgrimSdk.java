// Stand-in for the Pilgrim location SDK: keeps its configuration and user info, tracks nothing.
package com.foursquare.pilgrim;

import android.content.Context;

public class PilgrimSdk {
    public static class Builder {
        PilgrimNotificationHandler handler;

        public Builder(Context context) {
        }

        public Builder consumer(String key, String secret) {
            return this;
        }

        public Builder notificationHandler(PilgrimNotificationHandler handler) {
            this.handler = handler;
            return this;
        }
    }

    private static PilgrimSdk instance;
    Builder config;
    private PilgrimUserInfo userInfo;

    public static void with(Builder builder) {
        if (instance == null) instance = new PilgrimSdk();
        instance.config = builder;
    }

    public static PilgrimSdk get() {
        return instance;
    }

    public void setUserInfo(PilgrimUserInfo userInfo, boolean persisted) {
        this.userInfo = userInfo;
    }

    /** Test hook: the user info last set. */
    public PilgrimUserInfo getUserInfo() {
        return userInfo;
    }
}
