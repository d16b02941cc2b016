// Stand-in for the Stash API type com.atlassian.stash.request.RequestContext: only the members the plugin calls.
package com.atlassian.stash.request;

public interface RequestContext {
    Object getRawRequest();

    Object getRawResponse();
}
