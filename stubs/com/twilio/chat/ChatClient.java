// Stand-in for the Twilio Chat SDK: a client acting as the identity named in its "chat:<identity>" token.
package com.twilio.chat;

import android.content.Context;

public class ChatClient {
    private final String identity;

    private ChatClient(String identity) {
        this.identity = identity;
    }

    public static void create(Context context, String token, Properties properties, CallbackListener<ChatClient> listener) {
        // The token is not verified here: any "chat:" prefix followed by a name is accepted as
        // that identity.
        if (token == null || !token.startsWith("chat:") || token.length() == 5) {
            ChatStore.post(() -> listener.onError(new ErrorInfo(20101, "Invalid Access Token")));
        } else {
            ChatClient client = new ChatClient(token.substring(5));
            ChatStore.post(() -> listener.onSuccess(client));
        }
    }

    public String getMyIdentity() {
        return identity;
    }

    /**
     * This method always answers CONNECTED, while the real client also reports other states.
     */
    public ConnectionState getConnectionState() {
        return ConnectionState.CONNECTED;
    }

    public Users getUsers() {
        return new Users(new User(identity));
    }

    public Channels getChannels() {
        return new Channels(this);
    }

    /** The listener gets onClientSynchronization(COMPLETED) once, posted. */
    public void setListener(ChatClientListener listener) {
        if (listener != null) {
            ChatStore.post(() -> listener.onClientSynchronization(SynchronizationStatus.COMPLETED));
        }
    }

    public static class Properties {
        Properties() {
        }

        public static class Builder {
            public Builder setRegion(String region) {
                return this;
            }

            public Properties createProperties() {
                return new Properties();
            }
        }
    }

    public enum SynchronizationStatus { CHANNELS_COMPLETED, COMPLETED }

    public enum ConnectionState { CONNECTED }
}
