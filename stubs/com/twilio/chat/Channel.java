// Stand-in for the Twilio Chat SDK: one client's view of a shared in-memory channel.
package com.twilio.chat;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class Channel {
    static final long TYPING_MS = 5000;
    private static long typingSeq;

    final ChatClient client;
    final ChatStore.ChannelData data;

    Channel(ChatClient client, ChatStore.ChannelData data) {
        this.client = client;
        this.data = data;
    }

    public String getSid() {
        return data.sid;
    }

    public String getUniqueName() {
        return data.uniqueName;
    }

    public String getFriendlyName() {
        return data.friendlyName;
    }

    public ChannelStatus getStatus() {
        // Only two states come back here, while the real SDK also reports INVITED.
        return data.member(client.getMyIdentity()) != null ? ChannelStatus.JOINED : ChannelStatus.NOT_PARTICIPATING;
    }

    public Members getMembers() {
        return new Members(this);
    }

    public Messages getMessages() {
        return new Messages(this);
    }

    public Date getLastMessageDate() {
        List<Message> m = data.messages;
        return m.isEmpty() ? null : m.get(m.size() - 1).getDateCreatedAsDate();
    }

    public void join(StatusListener listener) {
        // Joining here only updates the shared in-memory store, so it cannot fail, and onError is
        // never called.
        addMember(client.getMyIdentity());
        ChatStore.post(listener::onSuccess);
    }

    public void destroy(StatusListener listener) {
        ChatStore.remove(data);
        ChatStore.post(listener::onSuccess);
    }

    public void addListener(ChannelListener listener) {
        data.listeners.put(listener, this);
    }

    public void removeListener(ChannelListener listener) {
        data.listeners.remove(listener);
    }

    /** Other identities' listeners get onTypingStarted now and onTypingEnded TYPING_MS after the last typing(). */
    public void typing() {
        String me = client.getMyIdentity();
        Member m = data.member(me) != null ? data.member(me) : new Member(me);
        long seq = ++typingSeq;
        if (data.typing.put(me, seq) == null) {
            fire(me, (l, c) -> l.onTypingStarted(c, m));
        }
        ChatStore.postDelayed(() -> {
            if (data.typing.remove(me, seq)) {
                fire(me, (l, c) -> l.onTypingEnded(c, m));
            }
        }, TYPING_MS);
    }

    void addMember(String identity) {
        if (data.member(identity) == null) {
            Member m = new Member(identity);
            data.members.add(m);
            fire(null, (l, c) -> l.onMemberAdded(m));
        }
    }

    Message send(String body) {
        Message m;
        synchronized (data) {
            m = new Message(client.getMyIdentity(), body, new Date());
            data.messages.add(m);
        }
        fire(null, (l, c) -> l.onMessageAdded(m));
        return m;
    }

    /** Posts the event to every listener on this channel (of any client) except those of skipIdentity. */
    private void fire(String skipIdentity, BiConsumer<ChannelListener, Channel> event) {
        ChatStore.post(() -> {
            for (Map.Entry<ChannelListener, Channel> e : data.listeners.entrySet()) {
                if (!e.getValue().client.getMyIdentity().equals(skipIdentity)) {
                    event.accept(e.getKey(), e.getValue());
                }
            }
        });
    }

    /**
     * Only PUBLIC exists here, while the real SDK also has PRIVATE.
     */
    public enum ChannelType { PUBLIC }

    public enum ChannelStatus { JOINED, NOT_PARTICIPATING }

    /**
     * This enum has no values here, unlike the real one.
     */
    public enum UpdateReason {}
}
