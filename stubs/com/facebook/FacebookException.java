// Stand-in for com.facebook.FacebookException (Facebook SDK): an SDK failure.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) { super(message); }
}
