// Stand-in for the Twilio Chat SDK: the process-wide in-memory chat service behind every ChatClient (tests and the stub server read it).
package com.twilio.chat;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ChatStore {
    private static final Map<String, ChannelData> channels = new ConcurrentHashMap<>();

    private ChatStore() {
    }

    /** Messages of the channel with this sid or unique name, oldest first; empty when there is no such channel. */
    public static List<Message> messages(String sidOrUniqueName) {
        ChannelData d = find(sidOrUniqueName);
        return d == null ? new ArrayList<>() : new ArrayList<>(d.messages);
    }

    /** True when a channel with this sid or unique name exists. */
    public static boolean exists(String sidOrUniqueName) {
        return find(sidOrUniqueName) != null;
    }

    static ChannelData find(String key) {
        if (key == null) {
            return null;
        }
        ChannelData d = channels.get(key);
        if (d == null) {
            for (ChannelData c : channels.values()) {
                if (key.equals(c.uniqueName)) {
                    return c;
                }
            }
        }
        return d;
    }

    /** Null when the unique name is taken. */
    static synchronized ChannelData create(String friendlyName, String uniqueName) {
        if (uniqueName != null && find(uniqueName) != null) {
            return null;
        }
        ChannelData d = new ChannelData("CH" + UUID.randomUUID().toString().replace("-", ""), uniqueName, friendlyName);
        channels.put(d.sid, d);
        return d;
    }

    static void remove(ChannelData d) {
        channels.remove(d.sid);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static void postDelayed(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }

    static final class ChannelData {
        final String sid;
        final String uniqueName;
        final String friendlyName;
        final List<Member> members = new CopyOnWriteArrayList<>();
        final List<Message> messages = new CopyOnWriteArrayList<>();
        final Map<ChannelListener, Channel> listeners = new ConcurrentHashMap<>();
        final Map<String, Long> typing = new ConcurrentHashMap<>();

        ChannelData(String sid, String uniqueName, String friendlyName) {
            this.sid = sid;
            this.uniqueName = uniqueName;
            this.friendlyName = friendlyName;
        }

        Member member(String identity) {
            for (Member m : members) {
                if (m.getIdentity().equals(identity)) {
                    return m;
                }
            }
            return null;
        }
    }
}
