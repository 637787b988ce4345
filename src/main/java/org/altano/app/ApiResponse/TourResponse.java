/*
 * Gson target for the tour call: responseCode and the "response" array fill the fields, which the
 * getters return unchanged.
 */
package org.altano.app.ApiResponse;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.altano.app.models.Tour;

/**
 * The "response" array becomes the tour pages.
 */
public class TourResponse {

    @SerializedName("responseCode")
    private int responseCode;

    /**
     * Null when the body has no "response" key.
     */
    @SerializedName("response")
    private List<Tour> tourList;

    public int getResponseCode() { return responseCode; }

    public List<Tour> getTourList() { return tourList; }

}
