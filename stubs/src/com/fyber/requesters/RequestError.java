// Stand-in for the Fyber SDK's com.fyber.requesters.RequestError.
package com.fyber.requesters;

public final class RequestError {

    private final String description;

    RequestError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
