// Stand-in for the Facebook Android SDK 3.x (com.facebook): there is no Facebook sign-in
// service on this machine, so sessions are answered from an account given as system properties.
package com.facebook;

/** Lifecycle states of a {@link Session}. */
public enum SessionState {
    /**
     * The SDK also has CREATED_TOKEN_LOADED, OPENING and OPENED_TOKEN_UPDATED.
     */
    CREATED,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    /** True only for OPENED. */
    public boolean isOpened() {
        return this == OPENED;
    }

    /** True for CLOSED_LOGIN_FAILED and CLOSED. */
    public boolean isClosed() {
        return this == CLOSED_LOGIN_FAILED || this == CLOSED;
    }
}
