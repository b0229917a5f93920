// Stand-in for the Facebook SDK's Request (outside code that can't be had).
// A stand-in written from the app's calls, not the vendor's code. The players come from a JSON
// file, System.getProperty("facebook.users", "stubs/facebook-users.json"): an array of
// {"id","name","email","friends":[ids]}. /me answers the session's player, the friends request
// that player's friends, and every other request (posts) answers without error or data.
// executeBatchAsync runs each request and calls its callback on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private static final int ME = 1;
    private static final int MY_FRIENDS = 2;
    private static final int OTHER = 3;

    private final int kind;
    private final Session session;
    private Callback callback;
    private GraphUserCallback userCallback;
    private GraphUserListCallback userListCallback;

    /** Any graph request; the path, parameters and method are not looked at (answers no error, no data). */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this(OTHER, session);
        this.callback = callback;
    }

    private Request(int kind, Session session) {
        this.kind = kind;
        this.session = session;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        Request request = new Request(ME, session);
        request.userCallback = callback;
        return request;
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        Request request = new Request(MY_FRIENDS, session);
        request.userListCallback = callback;
        return request;
    }

    public static Request newPostRequest(Session session, String graphPath, GraphObject graphObject, Callback callback) {
        // The path and the graph object are dropped in this stub, so nothing is posted and the
        // callback gets a response with no data or error, unlike the Facebook SDK, which sends the
        // object to that path as a POST.
        return new Request(session, graphPath, null, HttpMethod.POST, callback);
    }

    /** Runs each request; its callback is posted on the main looper. */
    public static void executeBatchAsync(Request... requests) {
        Handler handler = new Handler(Looper.getMainLooper());
        for (final Request request : requests) {
            // Each request's work, including reading the players file, runs here on the main
            // thread, unlike the Facebook SDK, which does its network work in a background task
            // and only delivers the callbacks on the UI thread.
            handler.post(new Runnable() {
                public void run() {
                    request.run();
                }
            });
        }
    }

    private void run() {
        JSONObject me = null;
        FacebookException error = null;
        if (session == null || !session.isOpened()) {
            error = new FacebookException("The session is not open");
        } else if (kind != OTHER) {
            try {
                me = findUser(readUsers(), session.getUserId());
                if (me == null) {
                    error = new FacebookException("Unknown user " + session.getUserId());
                }
            } catch (FacebookException e) {
                error = e;
            }
        }

        if (kind == ME) {
            GraphUser user = null;
            if (error == null) {
                JSONObject json = new JSONObject();
                put(json, "id", me.optString("id"));
                put(json, "name", me.optString("name"));
                put(json, "email", me.optString("email"));
                user = new GraphUser(json);
            }
            if (userCallback != null) {
                userCallback.onCompleted(user, new Response(user, error));
            }
        } else if (kind == MY_FRIENDS) {
            List<GraphUser> friends = null;
            GraphObject answer = null;
            if (error == null) {
                JSONArray users = readUsers();
                JSONArray ids = me.optJSONArray("friends");
                JSONArray data = new JSONArray();
                friends = new ArrayList<GraphUser>();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject friend = findUser(users, ids.optString(i));
                    if (friend != null) {
                        JSONObject json = new JSONObject();
                        put(json, "id", friend.optString("id"));
                        put(json, "name", friend.optString("name"));
                        data.put(json);
                        friends.add(new GraphUser(json));
                    }
                }
                JSONObject inner = new JSONObject();
                put(inner, "data", data);
                answer = new GraphObject(inner);
            }
            if (userListCallback != null) {
                userListCallback.onCompleted(friends, new Response(answer, error));
            }
        } else {
            if (callback != null) {
                callback.onCompleted(new Response(null, error));
            }
        }
    }

    /** The first player's id in the players file, or null. */
    static String firstUserId() {
        try {
            JSONArray users = readUsers();
            return users.length() > 0 ? users.getJSONObject(0).getString("id") : null;
        } catch (FacebookException e) {
            return null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONArray readUsers() {
        String path = System.getProperty("facebook.users", "stubs/facebook-users.json");
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            return new JSONArray(text);
        } catch (IOException e) {
            throw new FacebookException("Cannot read " + path + ": " + e.getMessage());
        } catch (JSONException e) {
            throw new FacebookException("Bad players file " + path + ": " + e.getMessage());
        }
    }

    private static JSONObject findUser(JSONArray users, String id) {
        if (id == null) {
            return null;
        }
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user != null && id.equals(user.optString("id"))) {
                return user;
            }
        }
        return null;
    }

    private static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
    }
}
