// Stand-in for the Facebook SDK's HttpMethod (outside code that can't be had).
// A stand-in written from the app's calls, not the vendor's code.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
