// Stand-in for the Stash API type com.atlassian.stash.exception.AuthorisationException: only the members the plugin calls.
package com.atlassian.stash.exception;

public class AuthorisationException extends RuntimeException {
    public AuthorisationException(String message) {
        super(message);
    }
}
