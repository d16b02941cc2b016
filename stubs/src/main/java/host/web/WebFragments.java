// Stand-in host: the plugin's web fragments. Web panels (context provider, conditions, Velocity
// view), web items (label, link, conditions) and the product's top navigation, for the host's pages.
package host.web;

import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.model.WebPanel;
import com.atlassian.templaterenderer.TemplateRenderer;
import host.Host;
import host.PluginDescriptor;
import org.w3c.dom.Element;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class WebFragments implements WebInterfaceManager {
    private final Host host;
    private final TemplateRenderer renderer;
    private final Map<Element, Object> instances = new ConcurrentHashMap<>();

    public WebFragments(Host host, TemplateRenderer renderer) {
        this.host = host;
        this.renderer = renderer;
    }

    @Override
    public List<WebPanel> getWebPanels(String location) {
        // Like WebInterfaceManager's, the list holds every panel of the location. Unlike the real
        // panels, each one here still checks its conditions when rendered and gives an empty
        // string if they fail.
        return modules("web-panel", "location", location).stream().<WebPanel>map(panel -> context -> render(panel, context))
                .collect(Collectors.toList());
    }

    /** The HTML of the web panels at the location, in weight order, for this context. */
    public String panels(String location, Map<String, Object> context) {
        return modules("web-panel", "location", location).stream().map(panel -> render(panel, context)).collect(Collectors.joining("\n"));
    }

    /** Visible web items by section, each as its label and its link rendered with the context. */
    public Map<String, Map<String, String>> items(Map<String, Object> context) {
        Map<String, Map<String, String>> sections = new LinkedHashMap<>();
        for (Element item : modules("web-item", null, null)) {
            if (shows(item, context)) {
                sections.computeIfAbsent(item.getAttribute("section"), s -> new LinkedHashMap<>())
                        .put(PluginDescriptor.text(PluginDescriptor.child(item, "label")),
                                renderer.renderFragment(PluginDescriptor.text(PluginDescriptor.child(item, "link")), context));
            }
        }
        return sections;
    }

    private List<Element> modules(String tag, String attribute, String value) {
        return host.modules(tag).stream().filter(m -> attribute == null || value.equals(m.getAttribute(attribute)))
                .sorted(Comparator.comparingInt(m -> m.getAttribute("weight").isEmpty() ? 100 : Integer.parseInt(m.getAttribute("weight"))))
                .collect(Collectors.toList());
    }

    private String render(Element panel, Map<String, Object> context) {
        if (!shows(panel, context)) {
            return "";
        }
        Map<String, Object> values = new HashMap<>(context);
        Element provider = PluginDescriptor.child(panel, "context-provider");
        if (provider != null) {
            values = this.<ContextProvider>instance(provider, p -> p.init(params(provider))).getContextMap(values);
        }
        StringWriter html = new StringWriter();
        try {
            renderer.render(PluginDescriptor.child(panel, "resource").getAttribute("location"), values, html);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return html.toString();
    }

    private boolean shows(Element module, Map<String, Object> context) {
        for (Element condition : PluginDescriptor.children(module, "condition")) {
            boolean shows = this.<Condition>instance(condition, c -> c.init(params(condition))).shouldDisplay(context);
            if (shows == "true".equals(condition.getAttribute("invert"))) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private <T> T instance(Element module, java.util.function.Consumer<T> init) {
        return (T) instances.computeIfAbsent(module, m -> {
            try {
                T created = (T) host.create(Class.forName(m.getAttribute("class")));
                init.accept(created);
                return created;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static Map<String, String> params(Element module) {
        Map<String, String> params = new HashMap<>();
        for (Element param : PluginDescriptor.children(module, "param")) {
            params.put(param.getAttribute("name"), param.hasAttribute("value") ? param.getAttribute("value") : PluginDescriptor.text(param));
        }
        return params;
    }
}
