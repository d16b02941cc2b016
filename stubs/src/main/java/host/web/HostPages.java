// Stand-in host: the host product's own pages. A dashboard (/), a project page (/browse/<KEY>; on
// Bitbucket and Stash /projects/<KEY> and a repository's /projects/<KEY>/repos/<slug>/browse), a
// Confluence space's page (/display/<KEY>[/<page>]), the user's profile (/secure/ViewProfile.jspa)
// and a page of the plugin's web items (/links), each rendering the plugin's header web panels and
// the product's top navigation; the plugin's webwork actions at /secure/<alias>[!command].jspa and
// its xwork actions at /<namespace>/<name>.action.
package host.web;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.jira.plugin.navigation.PluggableTopNavigation;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.xwork.PermittedMethods;
import host.Host;
import host.HostData;
import host.PluginDescriptor;
import host.confluence.PageAction;
import host.jira.JiraTopNavigation;
import org.w3c.dom.Element;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class HostPages extends HttpServlet {
    static final String HEADER_PANELS = "atl.header";
    static final String PROFILE_PANELS = "webpanels.user.profile.summary.custom";
    private static final Pattern ACTION = Pattern.compile("/secure/(\\w+)(?:!(\\w+))?\\.jspa");
    private static final Pattern XWORK = Pattern.compile("(/.+)/([\\w-]+)\\.action");
    private static final Pattern PROJECT = Pattern.compile("/projects/([^/]+)(?:/repos/([^/]+)(?:/browse)?)?/?");

    private final transient Host host;
    private final transient WebFragments fragments;
    private transient List<PluggableTopNavigation> topNavigation;

    HostPages(Host host) {
        this.host = host;
        this.fragments = host.get(WebFragments.class);
    }

    @Override
    public void init() {
        topNavigation = host.modules("top-navigation").stream().map(module -> {
            PluggableTopNavigation navigation;
            try {
                navigation = (PluggableTopNavigation) host.create(Class.forName(module.getAttribute("class")));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            navigation.init(new JiraTopNavigation(host));
            return navigation;
        }).collect(Collectors.toList());
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getServletPath();
        String user = RequestContext.user();
        Matcher action = ACTION.matcher(path);
        Matcher xwork = XWORK.matcher(path);
        Matcher projectPage = PROJECT.matcher(path);
        if (path.equals("/") || path.equals("/secure/Dashboard.jspa")) {
            page(request, response, "Dashboard", null, "<h1>Dashboard</h1>");
        } else if (path.startsWith("/browse/") || path.startsWith("/display/")) {
            // Jira's /browse/ABC-12 opens issue ABC-12. Here the path after the second slash is
            // cut at the first '-' or '/', so it renders project ABC's page instead. Likewise,
            // /display/KEY/Some+Page renders space KEY's page rather than the named page, which
            // Confluence would show.
            HostData.Project project = host.data.project(path.substring(path.indexOf('/', 1) + 1).split("[-/]")[0]);
            if (project == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            page(request, response, project.name, project.key, "<h1>" + LoginServlet.escape(project.name) + " (" + project.key + ")</h1>");
        } else if (projectPage.matches() && List.of("bitbucket", "stash").contains(host.product)) {
            HostData.Project project = host.data.project(projectPage.group(1));
            HostData.Repository repository = project == null || projectPage.group(2) == null ? null : project.repository(projectPage.group(2));
            if (project == null || projectPage.group(2) != null && repository == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String title = project.name + " (" + project.key + ")" + (repository == null ? "" : " / " + repository.name);
            page(request, response, title, project.key, "<h1>" + LoginServlet.escape(title) + "</h1>");
        } else if (path.equals("/secure/ViewProfile.jspa")) {
            if (user == null) {
                response.sendRedirect(request.getContextPath() + "/login.jsp?os_destination=" + URLEncoder.encode(path, StandardCharsets.UTF_8));
                return;
            }
            page(request, response, "Profile", null, "<h1>Profile: " + LoginServlet.escape(user) + "</h1>\n"
                    + fragments.panels(PROFILE_PANELS, context(request, null)));
        } else if (path.equals("/links")) {
            String projectKey = request.getParameter("projectKey");
            StringBuilder body = new StringBuilder("<h1>Links</h1>");
            fragments.items(context(request, projectKey)).forEach((section, links) -> {
                body.append("<h2>").append(LoginServlet.escape(section)).append("</h2><ul>");
                links.forEach((label, link) -> body.append("<li><a href=\"").append(LoginServlet.escape(request.getContextPath() + link))
                        .append("\">").append(LoginServlet.escape(label)).append("</a></li>"));
                body.append("</ul>");
            });
            page(request, response, "Links", projectKey, body.toString());
        } else if (action.matches() && action(action.group(1)) != null) {
            action(request, response, action(action.group(1)), action.group(2));
        } else if (xwork.matches() && xworkAction(xwork.group(1), xwork.group(2)) != null) {
            action(request, response, xworkAction(xwork.group(1), xwork.group(2)), null);
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /** The context the host gives web fragments on a page: request, user, project and helper. */
    private Map<String, Object> context(HttpServletRequest request, String projectKey) {
        Map<String, Object> context = new HashMap<>();
        context.put("request", request);
        context.put("projectKey", projectKey);
        context.put("projectKeyEncoded", projectKey == null ? "" : URLEncoder.encode(projectKey, StandardCharsets.UTF_8));
        if (host.product.equals("jira")) {
            JiraTopNavigation.addContext(context, projectKey);
        } else if (host.product.equals("confluence")) {
            context.put("action", new PageAction(host.get(SpaceManager.class).getSpace(projectKey)));
        }
        return context;
    }

    private void page(HttpServletRequest request, HttpServletResponse response, String title, String projectKey, String body) throws IOException {
        String header = fragments.panels(HEADER_PANELS, context(request, projectKey));
        StringBuilder navigation = new StringBuilder();
        for (PluggableTopNavigation top : topNavigation) {
            navigation.append(top.getHtml(request));
        }
        String user = RequestContext.user();
        String ctx = request.getContextPath();
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<!DOCTYPE html><html><head><title>" + LoginServlet.escape(title) + "</title></head><body>\n"
                + "<div id=\"header-panels\">" + header + "</div>\n<nav id=\"top-navigation\">" + navigation
                + "<a href=\"" + ctx + "/\">Dashboard</a> <a href=\"" + ctx + "/links" + (projectKey == null ? "" : "?projectKey=" + projectKey) + "\">Links</a> "
                + (user == null ? "<a href=\"" + ctx + "/login.jsp?os_destination=" + URLEncoder.encode(request.getRequestURI(), StandardCharsets.UTF_8) + "\">Log in</a>"
                : "<a href=\"" + ctx + "/secure/ViewProfile.jspa\">" + LoginServlet.escape(user) + "</a> <a href=\"" + ctx + "/logout\">Log out</a>")
                + "</nav>\n<main>" + body + "</main>\n</body></html>");
    }

    private Element action(String alias) {
        for (Element webwork : host.modules("webwork1")) {
            for (Element action : PluginDescriptor.children(PluginDescriptor.child(webwork, "actions"), "action")) {
                if (action.getAttribute("alias").equals(alias)) {
                    return action;
                }
            }
        }
        return null;
    }

    private Element xworkAction(String namespace, String name) {
        for (Element xwork : host.modules("xwork")) {
            for (Element pkg : PluginDescriptor.children(xwork, "package")) {
                for (Element action : PluginDescriptor.children(pkg, "action")) {
                    if (pkg.getAttribute("namespace").equals(namespace) && action.getAttribute("name").equals(name)) {
                        return action;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs the action (webwork, or xwork with its class attribute): its setters injected, those taking text from the
     * request parameters, then do<Command>() or execute() if the request's method and the user are permitted, then
     * its view.
     */
    private void action(HttpServletRequest request, HttpServletResponse response, Element module, String command) throws IOException {
        try {
            Object action = host.create(Class.forName(module.hasAttribute("class") ? module.getAttribute("class") : module.getAttribute("name")));
            host.inject(action);
            Method run = action.getClass().getMethod(command == null ? "execute" : "do" + Character.toUpperCase(command.charAt(0)) + command.substring(1));
            com.atlassian.jira.security.request.SupportedMethods supported =
                    action.getClass().getAnnotation(com.atlassian.jira.security.request.SupportedMethods.class);
            PermittedMethods permitted = run.getAnnotation(PermittedMethods.class);
            if (supported != null && java.util.Arrays.stream(supported.value()).noneMatch(m -> m.name().equals(request.getMethod()))
                    || permitted != null && java.util.Arrays.stream(permitted.value()).noneMatch(m -> m.name().equals(request.getMethod()))) {
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }
            for (Method method : action.getClass().getMethods()) {
                String name = method.getName();
                // Only setters taking one String receive request parameters. A parameter meant for
                // a setter of a number or another type is dropped here, whereas webwork and xwork
                // convert such values before setting them.
                if (name.startsWith("set") && name.length() > 3 && method.getParameterCount() == 1 && method.getParameterTypes()[0] == String.class) {
                    String value = request.getParameter(Character.toLowerCase(name.charAt(3)) + name.substring(4));
                    if (value != null) {
                        method.invoke(action, value);
                    }
                }
            }
            if (action instanceof ConfluenceActionSupport && !((ConfluenceActionSupport) action).isPermitted()) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            String result = (String) run.invoke(action);
            Element view = PluginDescriptor.children(module, null).stream().filter(v -> v.getAttribute("name").equals(result)).findFirst().orElse(null);
            if (view == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No view " + result);
                return;
            }
            Map<String, Object> context = context(request, request.getParameter("projectKey"));
            context.put("action", action);
            response.setContentType("text/html;charset=UTF-8");
            host.get(TemplateRenderer.class).render(PluginDescriptor.text(view), context, response.getWriter());
        } catch (NoSuchMethodException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
