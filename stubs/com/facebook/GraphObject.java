// Stand-in for the Facebook SDK's GraphObject (outside code that can't be had).
// A stand-in written from the app's calls, not the vendor's code: a JSON object with named properties.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphObject {

    private final JSONObject json;

    GraphObject(JSONObject json) {
        this.json = json;
    }

    /** The property's value, or null when it is not set. */
    public Object getProperty(String name) {
        return json.opt(name);
    }

    public void setProperty(String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new FacebookException("bad property " + name + ": " + e.getMessage());
        }
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }
}
