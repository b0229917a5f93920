// Stand-in for the Facebook SDK's FacebookActivity (outside code that can't be had).
// A stand-in written from the app's calls, not the vendor's code: an Activity that opens the
// stand-in Session and hears about it through onSessionStateChange.
package com.facebook;

import android.app.Activity;

import java.util.List;

public class FacebookActivity extends Activity {

    /** The active session (may be null). */
    protected Session getSession() {
        return Session.getActiveSession();
    }

    /**
     * Opens the active session (a new one when there is none, or it is closed). The app id and
     * the permissions are not checked. onSessionStateChange(OPENED, null) follows on the main looper.
     */
    protected void openSessionForPublish(String appId, List<String> permissions) {
        Session session = Session.getActiveSession();
        if (session == null || session.getState().isClosed()) {
            session = new Session(this);
            Session.setActiveSession(session);
        }
        session.open(this);
    }

    /** Called on the main looper when a session opened by this activity changes state. */
    protected void onSessionStateChange(SessionState state, Exception exception) {
    }
}
