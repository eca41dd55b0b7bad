// Stand-in for the Facebook Android SDK 3.x (com.facebook): there is no Facebook sign-in
// service on this machine, so requests are answered from an account given as system properties.
package com.facebook;

/** The error of a failed {@link Request}. */
public final class FacebookRequestError {

    /**
     * Only a message here; the SDK's error also carries codes and a category.
     */
    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: errorMessage: " + errorMessage + "}";
    }
}
