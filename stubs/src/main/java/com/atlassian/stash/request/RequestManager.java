// Stand-in for the Stash API type com.atlassian.stash.request.RequestManager: only the members the plugin calls.
package com.atlassian.stash.request;

public interface RequestManager {
    RequestContext getRequestContext();
}
