/* Stand-in for the Facebook SDK's GraphResponse (no Facebook service is reachable here). */
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {

    private final JSONObject object;
    private final String error;

    public GraphResponse(JSONObject object, String error) {
        this.object = object;
        this.error = error;
    }

    @Override
    public String toString() {
        return error != null ? "{error: " + error + "}" : String.valueOf(object);
    }
}
