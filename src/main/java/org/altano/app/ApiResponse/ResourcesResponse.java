/*
 * Gson target for the resources call: responseCode and the "response" array fill the two fields,
 * which the getters return unchanged.
 */
package org.altano.app.ApiResponse;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.altano.app.models.Resources;

/**
 * The "response" array becomes the resources list.
 */
public class ResourcesResponse {

    @SerializedName("responseCode")
    private int responseCode;

    /**
     * Null, not empty, when the body has no "response" key.
     */
    @SerializedName("response")
    private List<Resources> resources;

    public int getResponseCode() { return responseCode; }

    public List<Resources> getResources() { return resources; }

}
