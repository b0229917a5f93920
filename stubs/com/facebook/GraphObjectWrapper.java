// Stand-in for the Facebook SDK's GraphObjectWrapper (outside code that can't be had).
// A stand-in written from the app's calls, not the vendor's code.
package com.facebook;

import org.json.JSONObject;

public class GraphObjectWrapper {

    private GraphObjectWrapper() {
    }

    /** A new, empty graph object. */
    public static GraphObject createGraphObject() {
        return new GraphObject(new JSONObject());
    }
}
