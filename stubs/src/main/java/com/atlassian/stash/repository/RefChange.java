// Stand-in for the Stash API type com.atlassian.stash.repository.RefChange: only the members the plugin calls.
package com.atlassian.stash.repository;

public interface RefChange {
}
