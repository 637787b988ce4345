/*
 * Gson model of one resource entry, with plain string fields filled from the JSON keys of the same
 * names.
 */
package org.altano.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the resources tab.
 */
public class Resources {

    /**
     * Null when the key is missing from the JSON.
     */
    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("image")
    private String image;

    public String getId() { return id; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public String getImage() { return image; }
}
