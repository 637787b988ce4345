// Stand-in for the Twilio Chat SDK: a chat message with author, body and creation date.
package com.twilio.chat;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Message {
    private final String author;
    private final String body;
    private final Date dateCreated;

    Message(String author, String body, Date dateCreated) {
        this.author = author;
        this.body = body;
        this.dateCreated = dateCreated;
    }

    public String getAuthor() {
        return author;
    }

    public String getMessageBody() {
        return body;
    }

    /** UTC, "yyyy-MM-dd'T'HH:mm:ss". */
    public String getDateCreated() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(dateCreated);
    }

    public Date getDateCreatedAsDate() {
        return dateCreated;
    }

    /**
     * Always a new, empty JSONObject in this stub, whereas the Twilio Chat SDK returns the
     * attributes stored with the message.
     */
    public JSONObject getAttributes() {
        return new JSONObject();
    }

    public static Options options() {
        return new Options();
    }

    public static class Options {
        String body;

        public Options withBody(String body) {
            this.body = body;
            return this;
        }
    }

    public enum UpdateReason {}
}
