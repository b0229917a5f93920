// Stand-in for the Facebook SDK's GraphUser (outside code that can't be had).
// A stand-in written from the app's calls, not the vendor's code: one player of stubs/facebook-users.json.
package com.facebook;

import org.json.JSONObject;

public class GraphUser extends GraphObject {

    GraphUser(JSONObject json) {
        super(json);
    }

    public String getId() {
        return getInnerJSONObject().optString("id", null);
    }

    public String getName() {
        return getInnerJSONObject().optString("name", null);
    }
}
