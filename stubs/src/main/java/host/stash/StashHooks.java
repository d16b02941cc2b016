// Stand-in Stash: runs the plugin's post-receive hooks (post-receive-hook modules) after a push, as
// the pushing user, with a hook response whose output is what the push answers.
package host.stash;

import com.atlassian.stash.hook.PostReceiveHook;
import com.atlassian.stash.repository.Repository;
import host.Host;
import host.HostData;
import host.RepositoryHooks;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class StashHooks implements RepositoryHooks {
    private final Host host;
    private List<PostReceiveHook> hooks;

    public StashHooks(Host host) {
        this.host = host;
    }

    @Override
    public synchronized String push(HostData.Project project, HostData.Repository repository) {
        if (hooks == null) {
            hooks = host.instances("post-receive-hook", PostReceiveHook.class);
        }
        StringWriter printed = new StringWriter();
        PrintWriter out = new PrintWriter(printed, true);
        Repository repo = new StashProject.Repo(project, repository);
        for (PostReceiveHook hook : hooks) {
            // Every hook gets an empty list of ref changes, unlike Stash, which passes the refs
            // the push changed.
            hook.onReceive(repo, List.of(), () -> out);
        }
        out.flush();
        return printed.toString();
    }
}
