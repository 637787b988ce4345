// Stand-in for the Twilio Chat SDK: channel lookup and creation for one client.
package com.twilio.chat;

public class Channels {
    private final ChatClient client;

    Channels(ChatClient client) {
        this.client = client;
    }

    public ChannelBuilder channelBuilder() {
        return new ChannelBuilder();
    }

    /** Looks a channel up by sid or unique name. */
    public void getChannel(String sidOrUniqueName, CallbackListener<Channel> listener) {
        ChatStore.ChannelData d = ChatStore.find(sidOrUniqueName);
        if (d == null) {
            ChatStore.post(() -> listener.onError(new ErrorInfo(50300, "Channel not found")));
        } else {
            Channel c = new Channel(client, d);
            ChatStore.post(() -> listener.onSuccess(c));
        }
    }

    public class ChannelBuilder {
        private String friendlyName;
        private String uniqueName;

        public ChannelBuilder withFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            return this;
        }

        public ChannelBuilder withUniqueName(String uniqueName) {
            this.uniqueName = uniqueName;
            return this;
        }

        /**
         * The type is ignored here, so every channel acts as public, unlike the real builder.
         */
        public ChannelBuilder withType(Channel.ChannelType type) {
            return this;
        }

        /** Fails when the unique name is already taken. */
        public void build(CallbackListener<Channel> listener) {
            ChatStore.ChannelData d = ChatStore.create(friendlyName,
                    uniqueName == null || uniqueName.isEmpty() ? null : uniqueName);
            if (d == null) {
                ChatStore.post(() -> listener.onError(new ErrorInfo(50307, "Channel with provided unique name already exists")));
            } else {
                Channel c = new Channel(client, d);
                ChatStore.post(() -> listener.onSuccess(c));
            }
        }
    }
}
