// Stand-in for the Twilio Chat SDK: events of one channel (messages, members, typing).
package com.twilio.chat;

public interface ChannelListener {
    default void onMessageAdded(Message message) {}
    default void onMessageUpdated(Message message, Message.UpdateReason reason) {}
    default void onMessageDeleted(Message message) {}
    default void onMemberAdded(Member member) {}
    default void onMemberUpdated(Member member, Member.UpdateReason reason) {}
    default void onMemberDeleted(Member member) {}
    default void onTypingStarted(Channel channel, Member member) {}
    default void onTypingEnded(Channel channel, Member member) {}
    default void onSynchronizationChanged(Channel channel) {}
}
