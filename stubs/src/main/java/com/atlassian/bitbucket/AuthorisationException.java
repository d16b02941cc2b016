// Stand-in for the Bitbucket API type com.atlassian.bitbucket.AuthorisationException: only the members the plugin calls.
package com.atlassian.bitbucket;

public class AuthorisationException extends RuntimeException {
    public AuthorisationException(String message) {
        super(message);
    }
}
