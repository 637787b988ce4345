/*
 * Gson model of one category, holding its own id, title and image link plus the nested activities
 * array.
 */
package org.altano.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of activities.
 */
public class Category {

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("image_link")
    private String imageLink;

    @SerializedName("activities")
    private ArrayList<Activities> activitiesList;

    public String getID() { return id; }

    public String getTitle() { return title; }

    public String getImageLink() { return imageLink; }

    /**
     * Never null: an empty list when the key is absent.
     */
    public List<Activities> getActivitiesList() {
        // When the key is absent a new list is returned on each call, so items added to it are not
        // kept.
        return activitiesList == null ? new ArrayList<>() : activitiesList;
    }
}
