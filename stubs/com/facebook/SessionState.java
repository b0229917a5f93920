// Stand-in for the Facebook SDK's SessionState (outside code that can't be had).
// A stand-in written from the app's calls, not the vendor's code.
package com.facebook;

public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
