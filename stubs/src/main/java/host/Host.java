// Stand-in host: the start. It plays the plugin system's part for one product: reads the plugin's
// descriptor, creates the host services and the plugin's components with constructor injection,
// starts them and serves HTTP. Settings (system properties, or args name=value): product (jira),
// port (2990; 0 picks a free one), home (target/host-home), hostData (the bundled host-data.json),
// and for each outside server's stand-in the port it is started on (none: it is not started).
package host;

import com.atlassian.jira.event.user.LoginEvent;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.stash.auth.HttpAuthenticationSuccessHandler;
import host.ao.HostActiveObjects;
import host.bitbucket.BitbucketLogout;
import host.confluence.ConfluenceUsers;
import host.event.HostEventPublisher;
import host.jira.JiraUser;
import host.jira.LoginServiceImpl;
import host.outside.AnswersSearch;
import host.outside.OutsideServer;
import host.outside.StatusPageApi;
import host.stash.StashLogin;
import host.web.HttpFront;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.w3c.dom.Element;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

public final class Host {
    private static final Logger log = LoggerFactory.getLogger(Host.class);
    /** Plugin setting (under the plugin key) holding the build of the last upgrade task done. */
    static final String UPGRADE_BUILD = "host.upgrade.build";

    public final String product;
    public final Path home;
    public final HostData data;
    public final PluginDescriptor plugin;
    private final int requestedPort;
    private DefaultListableBeanFactory beans;
    private HttpFront http;
    /** The outside servers' stand-ins started for this run, by host name. */
    private final Map<String, OutsideServer> outside = new LinkedHashMap<>();

    public Host(String product, int port, Path home, String hostData) throws Exception {
        this.product = product;
        this.requestedPort = port;
        this.home = home;
        this.data = HostData.load(hostData);
        if (product.equals("bitbucket")) {
            // Bitbucket knows a user by his numeric id, which is also his SAL user key.
            data.users.forEach(user -> user.key = String.valueOf(user.id));
        }
        this.plugin = PluginDescriptor.read(product);
    }

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            System.setProperty(pair[0], pair.length > 1 ? pair[1] : "");
        }
        Host host = new Host(System.getProperty("product", "jira"), Integer.parseInt(System.getProperty("port", "2990")),
                Path.of(System.getProperty("home", "target/host-home")), System.getProperty("hostData"));
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        host.start();
        log.info("{} is up at {} (home {})", host.product, host.baseUrl(), host.home.toAbsolutePath());
        host.http.join();
    }

    public void start() throws Exception {
        Files.createDirectories(home);
        outside("statusPagePort", StatusPageApi.NAME, () -> new StatusPageApi(home.resolve("statuspage-api.json")));
        outside("answersPort", AnswersSearch.NAME, () -> new AnswersSearch(home.resolve("answers.json")));
        http = new HttpFront(this, requestedPort);
        beans = new DefaultListableBeanFactory();
        Registry.use(beans);
        beans.registerSingleton("host", this);
        beans.registerSingleton("hostData", data);
        beans.registerSingleton("pluginDescriptor", plugin);
        for (Class<?> service : HostServices.of(product)) {
            define(service.getName(), service);
        }
        HostServices.names(product).forEach((name, service) -> beans.registerAlias(service.getName(), name));
        for (Element component : plugin.modules("component")) {
            define(component.getAttribute("key"), Class.forName(component.getAttribute("class")));
        }
        beans.addBeanPostProcessor(get(HostActiveObjects.class));
        beans.preInstantiateSingletons();
        upgrade();
        for (LifecycleAware aware : beans.getBeansOfType(LifecycleAware.class).values()) {
            aware.onStart();
        }
        get(HostEventPublisher.class).publish(new PluginEnabledEvent(get(PluginAccessor.class).getPlugin(plugin.key)));
        http.start();
    }

    public void stop() {
        if (beans == null) {
            return;
        }
        try {
            http.stop();
            for (OutsideServer server : outside.values()) {
                server.stop();
            }
        } catch (Exception e) {
            log.warn("HTTP stop failed", e);
        }
        for (LifecycleAware aware : beans.getBeansOfType(LifecycleAware.class).values()) {
            aware.onStop();
        }
        beans.destroySingletons();
        beans = null;
    }

    /** Runs the plugin's upgrade tasks of builds not yet done, in build order, remembering the last build done. */
    private void upgrade() throws Exception {
        PluginSettings settings = get(PluginSettingsFactory.class).createSettingsForKey(plugin.key);
        int done = Integer.parseInt(String.valueOf(Objects.requireNonNullElse(settings.get(UPGRADE_BUILD), "0")));
        List<PluginUpgradeTask> tasks = new ArrayList<>(all(PluginUpgradeTask.class).values());
        tasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
        for (PluginUpgradeTask task : tasks) {
            if (plugin.key.equals(task.getPluginKey()) && task.getBuildNumber() > done) {
                log.info("Upgrade task {}: {}", task.getBuildNumber(), task.getShortDescription());
                task.doUpgrade();
                done = task.getBuildNumber();
                settings.put(UPGRADE_BUILD, String.valueOf(done));
            }
        }
    }

    /** Starts the stand-in of the outside server with this host name when the setting gives its port (0: a free one). */
    private void outside(String portSetting, String name, Supplier<HttpServlet> api) throws Exception {
        String port = System.getProperty(portSetting, "");
        if (!port.isEmpty()) {
            OutsideServer server = new OutsideServer(name, Integer.parseInt(port), api.get());
            outside.put(name, server);
            log.info("Stand-in of {} is up at {}", name, server.url());
        }
    }

    /** The started stand-in of the outside server with this host name, or null. */
    public OutsideServer outside(String name) {
        return outside.get(name);
    }

    private void define(String name, Class<?> type) {
        RootBeanDefinition definition = new RootBeanDefinition(type);
        definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
        beans.registerBeanDefinition(name, definition);
    }

    /** A new object of a plugin module class (servlet, REST resource, ...), its constructor injected. */
    public <T> T create(Class<T> type) {
        return type.cast(beans.createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
    }

    /** Injects the object's setters that take a host service or plugin component (xwork actions). */
    public void inject(Object object) {
        beans.autowireBeanProperties(object, AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false);
    }

    /** New objects of the classes of this product's modules with the tag that are of the type, their constructors injected. */
    public <T> List<T> instances(String tag, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Element module : plugin.modules(tag)) {
            try {
                Class<?> moduleClass = Class.forName(module.getAttribute("class"));
                if (type.isAssignableFrom(moduleClass)) {
                    found.add(type.cast(create(moduleClass)));
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return found;
    }

    public <T> T get(Class<T> type) {
        return beans.getBean(type);
    }

    public <T> Map<String, T> all(Class<T> type) {
        return beans.getBeansOfType(type);
    }

    /**
     * A user logged in through the host's login form: the product counts it and sends its login event, or calls
     * its authentication success handlers. True when one of them has already answered the request.
     */
    public boolean loggedIn(HostData.User user) {
        switch (product) {
            case "jira":
                get(LoginServiceImpl.class).recordLogin(user.name);
                get(HostEventPublisher.class).publish(new LoginEvent(JiraUser.of(user)));
                break;
            case "confluence":
                get(ConfluenceUsers.class).recordLogin(user.name);
                get(HostEventPublisher.class).publish(new com.atlassian.confluence.event.events.security.LoginEvent(user.name));
                break;
            case "stash":
                for (HttpAuthenticationSuccessHandler handler : instances("http-auth-success-handler", HttpAuthenticationSuccessHandler.class)) {
                    if (handler.onAuthenticationSuccess(new StashLogin(user))) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /** A user logs out through the host's logout page: the product's logout handlers run before his session ends. */
    public void loggedOut(HostData.User user, HttpServletRequest request, HttpServletResponse response) {
        switch (product) {
            case "bitbucket":
                get(BitbucketLogout.class).logout(user, request, response);
                break;
            default:
                break;
        }
    }

    public int port() {
        return http.port();
    }

    public String baseUrl() {
        return "http://localhost:" + port();
    }

    /** The modules of this product's descriptor with the given tag. */
    public List<Element> modules(String tag) {
        return new ArrayList<>(plugin.modules(tag));
    }
}
