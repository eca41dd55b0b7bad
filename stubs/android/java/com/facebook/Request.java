// Stand-in for the Facebook Android SDK 3.x (com.facebook): there is no Facebook sign-in
// service on this machine, so requests are answered from an account given as system properties.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A Graph request for the session's own user ("me") or friends, answered from the account the
 * session was opened with, without network. Callbacks arrive on the main thread.
 */
public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session session;
    private final GraphUserCallback userCallback;
    private final GraphUserListCallback listCallback;
    private Bundle parameters = new Bundle();

    private Request(Session session, GraphUserCallback userCallback,
            GraphUserListCallback listCallback) {
        this.session = session;
        this.userCallback = userCallback;
        this.listCallback = listCallback;
    }

    /** A request for the session's own user. */
    public static Request newMeRequest(Session session, Request.GraphUserCallback callback) {
        return new Request(session, callback, null);
    }

    /** A request for the session user's friends. */
    public static Request newMyFriendsRequest(Session session,
            Request.GraphUserListCallback callback) {
        return new Request(session, null, callback);
    }

    /** Stores the parameters; the answers do not depend on them. */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
    }

    /** Builds the answer now and delivers it to the callback on the main thread. */
    public void executeAsync() {
        // executeAsync returns nothing here, unlike the SDK, where it returns the RequestAsyncTask
        // that runs the request.
        final Runnable delivery;
        if (listCallback != null) {
            delivery = friendsDelivery();
        } else if (userCallback != null) {
            delivery = meDelivery();
        } else {
            // With neither callback set the request is dropped, whereas the SDK still sends it.
            return;
        }
        new Handler(Looper.getMainLooper()).post(delivery);
    }

    private static Response notOpen() {
        return new Response(null, new FacebookRequestError("Session is not open"));
    }

    private Runnable meDelivery() {
        final GraphUser user;
        final Response response;
        if (session == null || !session.isOpened()) {
            user = null;
            response = notOpen();
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("id", session.userId);
                String name = session.userName;
                if (name != null) {
                    json.put("name", name);
                    // The names are split from the session's single name at the first space,
                    // whereas the SDK takes first_name and last_name from the Graph API.
                    int space = name.indexOf(' ');
                    if (space < 0) {
                        json.put("first_name", name);
                    } else {
                        json.put("first_name", name.substring(0, space));
                        json.put("last_name", name.substring(space + 1).trim());
                    }
                }
                if (session.birthday != null) {
                    json.put("birthday", session.birthday);
                }
                if (session.email != null) {
                    json.put("email", session.email);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            user = GraphObject.Factory.create(json, GraphUser.class);
            response = new Response(user, null);
        }
        return new Runnable() {
            @Override
            public void run() {
                userCallback.onCompleted(user, response);
            }
        };
    }

    private Runnable friendsDelivery() {
        final List<GraphUser> users;
        final Response response;
        if (session == null || !session.isOpened()) {
            users = null;
            response = notOpen();
        } else {
            users = new ArrayList<GraphUser>();
            JSONArray data = new JSONArray();
            if (session.friends != null) {
                for (String id : session.friends.split(",")) {
                    id = id.trim();
                    if (id.length() == 0) {
                        continue;
                    }
                    // Each friend carries only an id here; the SDK's friends answer also holds
                    // each friend's name.
                    JSONObject friend = new JSONObject();
                    try {
                        friend.put("id", id);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    data.put(friend);
                    users.add(GraphObject.Factory.create(friend, GraphUser.class));
                }
            }
            JSONObject json = new JSONObject();
            try {
                json.put("data", data);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            response = new Response(GraphObject.Factory.create(json, GraphObject.class), null);
        }
        return new Runnable() {
            @Override
            public void run() {
                listCallback.onCompleted(users, response);
            }
        };
    }
}
