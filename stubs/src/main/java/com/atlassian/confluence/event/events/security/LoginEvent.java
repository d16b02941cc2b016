// Stand-in for the Confluence API type com.atlassian.confluence.event.events.security.LoginEvent: only the members the plugin calls.
package com.atlassian.confluence.event.events.security;

public class LoginEvent {
    private final String username;

    public LoginEvent(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
