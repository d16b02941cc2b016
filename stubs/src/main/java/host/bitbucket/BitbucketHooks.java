// Stand-in Bitbucket: runs the plugin's repository hooks (repository-hook modules) after a push, as
// the pushing user, with SCM hook details whose output is what the push answers.
package host.bitbucket;

import com.atlassian.bitbucket.hook.ScmHookDetails;
import com.atlassian.bitbucket.hook.repository.PostRepositoryHook;
import com.atlassian.bitbucket.hook.repository.PostRepositoryHookContext;
import com.atlassian.bitbucket.hook.repository.RepositoryHookRequest;
import com.atlassian.bitbucket.repository.Repository;
import host.Host;
import host.HostData;
import host.RepositoryHooks;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Optional;

public class BitbucketHooks implements RepositoryHooks {
    private final Host host;
    private List<PostRepositoryHook> hooks;

    public BitbucketHooks(Host host) {
        this.host = host;
    }

    @Override
    public synchronized String push(HostData.Project project, HostData.Repository repository) {
        if (hooks == null) {
            // Every repository-hook module runs on every push, with no check that it is enabled
            // for the repository, as Bitbucket makes.
            hooks = host.instances("repository-hook", PostRepositoryHook.class);
        }
        StringWriter printed = new StringWriter();
        PrintWriter out = new PrintWriter(printed, true);
        Repository repo = new BitbucketProject.Repo(project, repository);
        RepositoryHookRequest request = new RepositoryHookRequest() {
            @Override
            public Repository getRepository() {
                return repo;
            }

            @Override
            public Optional<ScmHookDetails> getScmHookDetails() {
                return Optional.of(() -> out);
            }
        };
        for (PostRepositoryHook hook : hooks) {
            // The context is empty, while Bitbucket's carries the hook's settings.
            hook.postUpdate(new PostRepositoryHookContext() {
            }, request);
        }
        return printed.toString();
    }
}
