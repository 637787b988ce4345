// Stand-in for a Facebook Graph API response (the app reads the JSONObject handed with it).
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
