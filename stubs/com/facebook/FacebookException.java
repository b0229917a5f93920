// Stand-in for the Facebook SDK's FacebookException (outside code that can't be had).
// A stand-in written from the app's calls, not the vendor's code.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
