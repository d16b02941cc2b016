// Stand-in for the SAL API type com.atlassian.sal.api.websudo.WebSudoSessionException: only the members the plugin calls.
package com.atlassian.sal.api.websudo;

public class WebSudoSessionException extends Exception {
    public WebSudoSessionException(String message) {
        super(message);
    }
}
