// Stand-in host: the HTTP front. Serves the plugin's REST modules at /rest/<path>/<version>/...,
// its servlets at /plugins/servlet/<url-pattern>, the host's login and logout pages, its
// cloud-migration start (/host/migration) and its push endpoint (/scm/...), behind the filter that
// authenticates users and exposes the current request to the product APIs.
package host.web;

import host.Host;
import host.PluginDescriptor;
import host.migration.HostMigration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.ws.rs.Path;
import java.util.EnumSet;

public final class HttpFront {
    /** Resources are registered as ready-made objects, which Jersey reports as unused providers. */
    private static final java.util.logging.Logger PROVIDER_CHECKS = java.util.logging.Logger.getLogger("org.glassfish.jersey.internal.inject.Providers");

    private final Host host;
    private final Server server = new Server();
    private final ServerConnector connector = new ServerConnector(server);
    private final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);

    public HttpFront(Host host, int port) throws Exception {
        PROVIDER_CHECKS.setLevel(java.util.logging.Level.SEVERE);
        this.host = host;
        connector.setPort(port);
        connector.open();
        server.addConnector(connector);
        server.setHandler(context);
        context.setContextPath("/");
    }

    public void start() throws Exception {
        context.addFilter(new FilterHolder(new HostFilter(host)), "/*", EnumSet.of(DispatcherType.REQUEST));
        ServletHolder login = new ServletHolder(new LoginServlet(host));
        for (String path : new String[]{"/login.jsp", "/login.action", "/login", "/logout", LoginServlet.WEB_SUDO}) {
            context.addServlet(login, path);
        }
        context.addServlet(new ServletHolder(new HostPages(host)), "/");
        context.addServlet(new ServletHolder(new HostMigration(host)), "/host/migration");
        context.addServlet(new ServletHolder(new PushServlet(host)), "/scm/*");
        for (Element rest : host.modules("rest")) {
            ResourceConfig config = new ResourceConfig().register(JacksonFeature.class).register(new AnonymousAccessFilter()).register(new WebSudoFilter()).register(new JsonByDefault())
                    .property(ServerProperties.WADL_FEATURE_DISABLE, true)
                    .property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true);
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
            for (Element pkg : PluginDescriptor.children(rest, "package")) {
                for (BeanDefinition found : scanner.findCandidateComponents(PluginDescriptor.text(pkg))) {
                    config.registerInstances(host.create(Class.forName(found.getBeanClassName())));
                }
            }
            // Only the declared version is mounted. Atlassian REST modules also answer at
            // /rest/<path>/latest, which this front does not serve.
            String base = "/rest/" + rest.getAttribute("path").replaceAll("^/", "") + "/" + rest.getAttribute("version");
            context.addServlet(new ServletHolder(new ServletContainer(config)), base + "/*");
        }
        for (Element servlet : host.modules("servlet")) {
            ServletHolder holder = new ServletHolder(host.create(Class.forName(servlet.getAttribute("class")).asSubclass(HttpServlet.class)));
            for (Element param : PluginDescriptor.children(servlet, "init-param")) {
                holder.setInitParameter(PluginDescriptor.text(PluginDescriptor.child(param, "param-name")),
                        PluginDescriptor.text(PluginDescriptor.child(param, "param-value")));
            }
            for (Element pattern : PluginDescriptor.children(servlet, "url-pattern")) {
                context.addServlet(holder, "/plugins/servlet" + PluginDescriptor.text(pattern));
            }
        }
        server.start();
    }

    public int port() {
        return connector.getLocalPort();
    }

    public void join() throws InterruptedException {
        server.join();
    }

    public void stop() throws Exception {
        server.stop();
    }
}
