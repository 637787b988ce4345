/*
 * Gson model of one tour page: the title, description and image keys fill the tour* fields.
 */
package org.altano.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * One page of the tour.
 */
public class Tour {

    @SerializedName("title")
    private String tourTitle;

    @SerializedName("description")
    private String tourDescription;

    @SerializedName("image")
    private String tourImage;

    /**
     * Any of the three getters returns null when its key is absent.
     */
    public String getTourTitle() { return tourTitle; }

    public String getTourDescription() { return tourDescription; }

    public String getTourImage() { return tourImage; }
}
