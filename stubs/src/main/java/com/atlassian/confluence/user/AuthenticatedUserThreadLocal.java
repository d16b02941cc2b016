// Stand-in for the Confluence API type com.atlassian.confluence.user.AuthenticatedUserThreadLocal: only the members the plugin calls.
package com.atlassian.confluence.user;

public final class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    private AuthenticatedUserThreadLocal() {
    }

    public static ConfluenceUser get() {
        return USER.get();
    }

    public static void set(ConfluenceUser user) {
        USER.set(user);
    }
}
