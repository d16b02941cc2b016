// Stand-in for the user API type com.atlassian.user.EntityException: only the members the plugin calls.
package com.atlassian.user;

public class EntityException extends Exception {
    public EntityException(String message) {
        super(message);
    }
}
