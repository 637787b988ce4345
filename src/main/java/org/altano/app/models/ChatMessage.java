package org.altano.app.models;

/**
 * One chat bubble: author identity, text and a UTC "yyyy-MM-dd'T'HH:mm:ss" time stamp.
 */
public class ChatMessage {
    private String author;
    private String content;
    private String timeStamp;

    public String getAuthor() { return author; }

    public void setAuthor(String author) { this.author = author; }

    public String getContent() { return content; }

    public void setContent(String content) { this.content = content; }

    public String getTimeStamp() { return timeStamp; }

    public void setTimeStamp(String timeStamp) { this.timeStamp = timeStamp; }
}
