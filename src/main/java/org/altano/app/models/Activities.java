/*
 * Gson model of one activity inside a category, with string fields read back through getters.
 * Being Serializable lets the object pass between screens as an intent extra, so any field added
 * later must be serializable too.
 */
package org.altano.app.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One activity of a category. Travels as a Serializable extra.
 */
public class Activities implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("image")
    private String image;

    /**
     * May be null after parsing; the getter turns that into "".
     */
    @SerializedName("image_link")
    private String imageLink;

    public String getId() { return id; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public String getImage() { return image; }

    /**
     * The external link; "" when absent.
     */
    public String getImageLink() { return imageLink == null ? "" : imageLink; }
}
