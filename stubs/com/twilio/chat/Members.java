// Stand-in for the Twilio Chat SDK: the members of a channel, by identity.
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

public class Members {
    private final Channel channel;

    Members(Channel channel) {
        this.channel = channel;
    }

    public Member getMember(String identity) {
        return channel.data.member(identity);
    }

    public List<Member> getMembersList() {
        return new ArrayList<>(channel.data.members);
    }

    public void addByIdentity(String identity, StatusListener listener) {
        channel.addMember(identity);
        ChatStore.post(listener::onSuccess);
    }
}
