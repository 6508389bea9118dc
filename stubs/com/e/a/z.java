package com.e.a;

import org.json.JSONObject;

/** Stand-in for a finished OneDrive request, holding its JSON result. */
public class z {

    private final JSONObject result;

    z(JSONObject result) {
        this.result = result;
    }

    public JSONObject a() {
        return result;
    }
}
