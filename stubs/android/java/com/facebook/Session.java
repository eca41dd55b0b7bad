// Stand-in for the Facebook Android SDK 3.x (com.facebook): there is no Facebook sign-in
// service on this machine, so sessions are answered from an account given as system properties.
package com.facebook;

import android.app.Activity;

/**
 * A Facebook session for the phone's signed-in account. The account is read from the system
 * properties facebook.user.id, facebook.user.name, facebook.user.token, facebook.user.friends
 * and the optional facebook.user.birthday and facebook.user.email each time a session is opened.
 */
public class Session {

    /** Receives the session state after opening. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static volatile Session activeSession;

    private volatile SessionState state = SessionState.CREATED;
    private volatile String accessToken;
    // Snapshot of the account taken when the session was opened; read by Request.
    final String userId;
    final String userName;
    final String friends;
    final String birthday;
    final String email;

    /**
     * Private in this stub, whereas the SDK's Session has a public Session(Context) constructor.
     */
    private Session() {
        userId = property("facebook.user.id");
        userName = property("facebook.user.name");
        accessToken = property("facebook.user.token");
        friends = property("facebook.user.friends");
        birthday = property("facebook.user.birthday");
        email = property("facebook.user.email");
    }

    private static String property(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            return null;
        }
        value = value.trim();
        return value.length() == 0 ? null : value;
    }

    /** The active session, or null when none was opened or it was closed and cleared. */
    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * Opens a session for the phone's account, makes it the active session and calls the
     * callback (if any) before returning. The state is OPENED when an id and a token are set,
     * otherwise CLOSED_LOGIN_FAILED with an exception.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            Session.StatusCallback callback) {
        // The activity and allowLoginUI are ignored and no login dialog is ever shown, unlike the
        // SDK, which can show its login screen from the activity when allowLoginUI is true; the
        // account comes only from the system properties.
        Session session = new Session();
        Exception exception = null;
        if (session.userId != null && session.accessToken != null) {
            session.state = SessionState.OPENED;
        } else {
            session.state = SessionState.CLOSED_LOGIN_FAILED;
            session.accessToken = null;
            exception = new Exception("No Facebook account is signed in on this phone");
        }
        synchronized (Session.class) {
            activeSession = session;
        }
        if (callback != null) {
            callback.call(session, session.state, exception);
        }
        return session;
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    public final SessionState getState() {
        return state;
    }

    /** The access token, or null when the session is not open. */
    public final String getAccessToken() {
        return accessToken;
    }

    /** Closes the session, forgets its token and stops it being the active session. */
    public final void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        accessToken = null;
        synchronized (Session.class) {
            if (activeSession == this) {
                activeSession = null;
            }
        }
    }

    @Override
    public String toString() {
        return "{Session state:" + state + "}";
    }
}
