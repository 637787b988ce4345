// Stand-in for the Twilio Chat SDK: a channel member with its consumption horizon.
package com.twilio.chat;

public class Member {
    private final String identity;
    Long lastConsumedMessageIndex;

    Member(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    /** Index of the last message this member marked consumed, or null. */
    public Long getLastConsumedMessageIndex() {
        return lastConsumedMessageIndex;
    }

    public enum UpdateReason { LAST_CONSUMED_MESSAGE_INDEX, ATTRIBUTES }
}
