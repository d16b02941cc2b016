// Stand-in host: the plugin system's reading of the plugin's atlassian-plugin.xml (plugin info,
// i18n resource, modules); modules carrying application="<product>[,<product>...]" load only on
// the products named.
package host;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PluginDescriptor {
    public final String key;
    public final String name;
    public final String version;
    public final Map<String, String> params = new LinkedHashMap<>();
    /** Base name of the i18n properties resource. */
    public final String i18n;
    /** The modules this product loads, in document order. */
    public final List<Element> modules = new ArrayList<>();

    private PluginDescriptor(Element root, String product) {
        key = root.getAttribute("key");
        name = root.getAttribute("name");
        Element info = child(root, "plugin-info");
        version = text(child(info, "version"));
        for (Element param : children(info, "param")) {
            params.put(param.getAttribute("name"), text(param));
        }
        String i18nLocation = null;
        for (Element element : children(root, null)) {
            String application = element.getAttribute("application");
            if (!application.isEmpty() && !List.of(application.split(",")).contains(product)) {
                continue;
            }
            // Only the last i18n resource counts here, while the plugin framework loads every i18n
            // resource the descriptor names.
            if (element.getTagName().equals("resource") && "i18n".equals(element.getAttribute("type"))) {
                i18nLocation = element.getAttribute("location");
            } else if (!element.getTagName().equals("plugin-info")) {
                modules.add(element);
            }
        }
        i18n = i18nLocation;
    }

    public static PluginDescriptor read(String product) throws Exception {
        try (InputStream in = PluginDescriptor.class.getResourceAsStream("/atlassian-plugin.xml")) {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            return new PluginDescriptor(document.getDocumentElement(), product);
        }
    }

    public List<Element> modules(String tag) {
        List<Element> found = new ArrayList<>();
        for (Element module : modules) {
            if (module.getTagName().equals(tag)) {
                found.add(module);
            }
        }
        return found;
    }

    public static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        if (parent == null) {
            return found;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (tag == null || ((Element) node).getTagName().equals(tag))) {
                found.add((Element) node);
            }
        }
        return found;
    }

    public static Element child(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0);
    }

    public static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }
}
