// Stand-in for the Twilio Chat SDK: client-wide events (only onClientSynchronization is ever fired here).
package com.twilio.chat;

public interface ChatClientListener {
    default void onChannelJoined(Channel channel) {}
    default void onChannelInvited(Channel channel) {}
    default void onChannelAdded(Channel channel) {}
    default void onChannelUpdated(Channel channel, Channel.UpdateReason reason) {}
    default void onChannelDeleted(Channel channel) {}
    default void onChannelSynchronizationChange(Channel channel) {}
    default void onError(ErrorInfo errorInfo) {}
    default void onUserUpdated(User user, User.UpdateReason reason) {}
    default void onUserSubscribed(User user) {}
    default void onUserUnsubscribed(User user) {}
    default void onNewMessageNotification(String channelSid, String messageSid, long messageIndex) {}
    default void onAddedToChannelNotification(String channelSid) {}
    default void onInvitedToChannelNotification(String channelSid) {}
    default void onRemovedFromChannelNotification(String channelSid) {}
    default void onClientSynchronization(ChatClient.SynchronizationStatus status) {}
    default void onNotificationSubscribed() {}
    default void onNotificationFailed(ErrorInfo errorInfo) {}
    default void onConnectionStateChange(ChatClient.ConnectionState state) {}
    default void onTokenAboutToExpire() {}
    default void onTokenExpired() {}
}
