// Stand-in for Twilio Voice: a call error.
package com.twilio.voice;

public class CallException extends Exception {
    public CallException(String message) {
        super(message);
    }
}
