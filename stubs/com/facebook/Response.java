// Stand-in for the Facebook SDK's Response (outside code that can't be had).
// A stand-in written from the app's calls, not the vendor's code.
package com.facebook;

public class Response {

    private final GraphObject graphObject;
    private final FacebookException error;

    Response(GraphObject graphObject, FacebookException error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    /** The answer's data, or null when there is none (posts, errors). */
    public GraphObject getGraphObject() {
        return graphObject;
    }

    /** The failure, or null when the request succeeded. */
    public FacebookException getError() {
        return error;
    }
}
