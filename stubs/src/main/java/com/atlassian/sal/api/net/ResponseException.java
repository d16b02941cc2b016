// Stand-in for the SAL API type com.atlassian.sal.api.net.ResponseException: only the members the plugin calls.
package com.atlassian.sal.api.net;

public class ResponseException extends Exception {
    public ResponseException(String message) {
        super(message);
    }

    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
