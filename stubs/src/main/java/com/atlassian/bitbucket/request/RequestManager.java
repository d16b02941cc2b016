// Stand-in for the Bitbucket API type com.atlassian.bitbucket.request.RequestManager: only the members the plugin calls.
package com.atlassian.bitbucket.request;

public interface RequestManager {
    RequestContext getRequestContext();
}
