// Stand-in for the Twilio Chat SDK: the messages of a channel as seen by one client.
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

public class Messages {
    private final Channel channel;

    Messages(Channel channel) {
        this.channel = channel;
    }

    /** The message reaches the channel later, as from the service, not while the caller still runs. */
    public void sendMessage(Message.Options options, CallbackListener<Message> listener) {
        ChatStore.post(() -> listener.onSuccess(channel.send(options.body)));
    }

    public void getLastMessages(int count, CallbackListener<List<Message>> listener) {
        List<Message> all = new ArrayList<>(channel.data.messages);
        List<Message> last = new ArrayList<>(all.subList(Math.max(0, all.size() - count), all.size()));
        ChatStore.post(() -> listener.onSuccess(last));
    }

    /** The result is the unconsumed count (0); consumption is not kept. */
    public void setAllMessagesConsumedWithResult(CallbackListener<Long> listener) {
        ChatStore.post(() -> listener.onSuccess(0L));
    }
}
