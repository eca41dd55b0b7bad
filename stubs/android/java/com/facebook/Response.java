// Stand-in for the Facebook Android SDK 3.x (com.facebook): there is no Facebook sign-in
// service on this machine, so requests are answered from an account given as system properties.
package com.facebook;

import com.facebook.model.GraphObject;

/** The answer to a {@link Request}: either a graph object or an error. */
public class Response {

    /**
     * Only a graph object and an error here; the SDK's Response also keeps its request and
     * connection.
     */
    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(GraphObject graphObject, FacebookRequestError error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    /** The error, or null when the request succeeded. */
    public final FacebookRequestError getError() {
        return error;
    }

    /** The result, or null when the request failed. */
    public final GraphObject getGraphObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + graphObject + ", error: " + error + "}";
    }
}
