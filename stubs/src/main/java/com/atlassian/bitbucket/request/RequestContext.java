// Stand-in for the Bitbucket API type com.atlassian.bitbucket.request.RequestContext: only the members the plugin calls.
package com.atlassian.bitbucket.request;

public interface RequestContext {
    Object getRawRequest();

    Object getRawResponse();
}
