// Stand-in for the Bitbucket API type com.atlassian.bitbucket.hook.repository.PostRepositoryHookContext: only the members the plugin calls.
package com.atlassian.bitbucket.hook.repository;

public interface PostRepositoryHookContext {
}
