/*
 * Wraps a single error message parsed from the "error" key of an HTTP error body's JSON.
 */
package org.altano.app.models;

import com.google.gson.Gson;

import okhttp3.ResponseBody;

public class Error {
	private String error;

	public static Error fromErrorBody(ResponseBody errorBody) {
		Gson gson = new Gson();

		// Any exception, whether from reading the body or from parsing it, yields null, so callers
		// must check the result.
		try {
			return gson.fromJson(errorBody.string(), Error.class);
		}catch (Exception ex) {
			return null;
		}
	}

	public Error(String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}
}
