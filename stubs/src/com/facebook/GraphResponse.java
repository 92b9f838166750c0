// Stand-in for the Facebook SDK's com.facebook.GraphResponse.
package com.facebook;

public final class GraphResponse {

    private final String rawResponse;
    /**
     * A plain message, where the SDK's response offers a FacebookRequestError through getError.
     */
    private final String error;

    GraphResponse(String rawResponse, String error) {
        this.rawResponse = rawResponse;
        this.error = error;
    }

    @Override
    public String toString() {
        return error == null ? "GraphResponse{" + rawResponse + "}" : "GraphResponse{error=" + error + "}";
    }
}
