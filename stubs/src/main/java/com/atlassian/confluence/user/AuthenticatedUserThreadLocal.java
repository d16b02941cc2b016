// Stand-in for the Confluence API type com.atlassian.confluence.user.AuthenticatedUserThreadLocal: only the members the plugin calls.
// The user is the one the host's HTTP front authenticated for the request the current thread serves.
package com.atlassian.confluence.user;

import host.HostData;
import host.Registry;
import host.confluence.ConfluenceUserImpl;
import host.web.RequestContext;

public final class AuthenticatedUserThreadLocal {
    private AuthenticatedUserThreadLocal() {
    }

    public static ConfluenceUser get() {
        return ConfluenceUserImpl.of(Registry.get(HostData.class).user(RequestContext.user()));
    }
}
