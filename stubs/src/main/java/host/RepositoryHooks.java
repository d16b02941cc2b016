// Stand-in host: a product's runner of the plugin's repository hooks, which the host's push
// endpoint calls for a push to one of the host data's repositories.
package host;

public interface RepositoryHooks {
    /** Runs the hooks for a push to the repository by the current user (none: an anonymous push); what they printed. */
    String push(HostData.Project project, HostData.Repository repository);
}
