// Stand-in for the Twilio Chat SDK: the client's users (only its own).
package com.twilio.chat;

public class Users {
    private final User myUser;

    Users(User myUser) {
        this.myUser = myUser;
    }

    public User getMyUser() {
        return myUser;
    }
}
