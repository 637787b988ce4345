/*
 * Gson target for the activities list call: responseCode and the "response" array fill the two
 * fields, which the getters return unchanged.
 */
package org.altano.app.ApiResponse;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.altano.app.models.Category;

/**
 * The "response" array becomes the category list.
 */
public class ActivitiesListResponse {

    /**
     * Stays 0 when the key is absent, because Gson leaves an unset int at its default.
     */
    @SerializedName("responseCode")
    private int responseCode;

    @SerializedName("response")
    private List<Category> categoryList;

    public int getResponseCode() { return responseCode; }

    public List<Category> getCategoryList() { return categoryList; }

}
