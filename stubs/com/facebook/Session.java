// Stand-in for the Facebook SDK's Session (outside code that can't be had).
// A stand-in written from the app's calls, not the vendor's code. Signing in needs no network:
// the player is System.getProperty("facebook.user") (default: the first player of the players
// file, see Request), and an opened session keeps that player's id in a token cache file:
// System.getProperty("facebook.cache") if set, else "facebook-session" in the app's files folder.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Session {

    private static Session activeSession;

    private final File cacheFile;
    private SessionState state;
    private String userId;

    /** CREATED_TOKEN_LOADED (signed in as the cached id) when the token cache exists, else CREATED. */
    public Session(Context context) {
        String cachePath = System.getProperty("facebook.cache");
        if (cachePath != null) {
            cacheFile = new File(cachePath);
        } else {
            cacheFile = new File(context.getFilesDir(), "facebook-session");
        }
        String cachedId = readCache();
        if (cachedId != null) {
            userId = cachedId;
            state = SessionState.CREATED_TOKEN_LOADED;
        } else {
            userId = System.getProperty("facebook.user");
            state = SessionState.CREATED;
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    /** Opens this session; the activity's onSessionStateChange(OPENED, null) follows on the main looper. */
    public void openForRead(Activity activity) {
        open(activity);
    }

    /** The signed-in player's id (null until known). */
    String getUserId() {
        return userId;
    }

    void open(Activity activity) {
        if (userId == null) {
            userId = Request.firstUserId();
        }
        state = SessionState.OPENED;
        writeCache();
        if (activity instanceof FacebookActivity) {
            final FacebookActivity facebookActivity = (FacebookActivity) activity;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    facebookActivity.onSessionStateChange(SessionState.OPENED, null);
                }
            });
        }
    }

    private String readCache() {
        if (!cacheFile.isFile()) {
            return null;
        }
        try {
            String id = new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8).trim();
            return id.isEmpty() ? null : id;
        } catch (IOException e) {
            return null;
        }
    }

    private void writeCache() {
        if (userId == null) {
            return;
        }
        try {
            File parent = cacheFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Files.write(cacheFile.toPath(), userId.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
