// Stand-in for the Stash API type com.atlassian.stash.util.Page: only the members the plugin calls.
package com.atlassian.stash.util;

public interface Page<T> {
    Iterable<T> getValues();
}
