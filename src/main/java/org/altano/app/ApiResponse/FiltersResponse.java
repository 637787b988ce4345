/*
 * Gson-mapped reply that carries a response code, a message and a Filters payload; the getters
 * only expose what deserialization filled in.
 */
package org.altano.app.ApiResponse;

import com.google.gson.annotations.SerializedName;

import org.altano.app.models.Filters;

public class FiltersResponse {

    @SerializedName("responseCode")
    private int responseCode;

    @SerializedName("message")
    private String message;

    /**
     * The JSON key is "response", but it is stored as filters, so renaming the field alone leaves
     * the mapping intact.
     */
    @SerializedName("response")
    private Filters filters;

    public int getResponseCode() { return responseCode; }

    public String getMessage() { return message; }

    public Filters getFilters() { return filters; }

}
