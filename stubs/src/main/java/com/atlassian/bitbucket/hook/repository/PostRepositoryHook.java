// Stand-in for the Bitbucket API type com.atlassian.bitbucket.hook.repository.PostRepositoryHook: only the members the plugin calls.
package com.atlassian.bitbucket.hook.repository;

public interface PostRepositoryHook {
    void postUpdate(PostRepositoryHookContext context, RepositoryHookRequest request);
}
