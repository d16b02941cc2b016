// Stand-in for the Bitbucket API type com.atlassian.bitbucket.util.PageRequest: only the members the plugin calls.
package com.atlassian.bitbucket.util;

public interface PageRequest {
    int getStart();

    int getLimit();
}
