// Stand-in host: the push endpoint. POST /scm/<project key>/<slug>.git stands in for a git push to
// the repository by the caller (HTTP Basic; without it an anonymous push): it runs the product's
// repository hooks and answers what they printed.
package host.web;

import host.Host;
import host.HostData;
import host.RepositoryHooks;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PushServlet extends HttpServlet {
    private static final Pattern REPOSITORY = Pattern.compile("/([^/]+)/([^/]+)\\.git");

    private final transient Host host;

    PushServlet(Host host) {
        this.host = host;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Matcher path = REPOSITORY.matcher(String.valueOf(request.getPathInfo()));
        HostData.Project project = path.matches() ? host.data.project(path.group(1).toUpperCase(Locale.ROOT)) : null;
        HostData.Repository repository = project == null ? null : project.repository(path.group(2));
        Collection<RepositoryHooks> hooks = host.all(RepositoryHooks.class).values();
        // A repository with no RepositoryHooks component registered also gets a 404 here, where a
        // real push to an existing repository would go through.
        if (repository == null || hooks.isEmpty()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType("text/plain;charset=UTF-8");
        for (RepositoryHooks hook : hooks) {
            response.getWriter().write(hook.push(project, repository));
        }
    }
}
