// Stand-in for the Bitbucket API type com.atlassian.bitbucket.util.Page: only the members the plugin calls.
package com.atlassian.bitbucket.util;

public interface Page<T> {
    Iterable<T> getValues();
}
