// Stand-in for the Stash API type com.atlassian.stash.hook.PostReceiveHook: only the members the plugin calls.
package com.atlassian.stash.hook;

import com.atlassian.stash.repository.RefChange;
import com.atlassian.stash.repository.Repository;
import java.util.Collection;

public interface PostReceiveHook {
    void onReceive(Repository repository, Collection<RefChange> refChanges, HookResponse hookResponse);
}
