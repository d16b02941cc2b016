// Stand-in host: the template renderer, Velocity over the classpath. Every context also gets
// $esc (HTML escaping for plain text) and $i18n (the plugin's i18n resolver).
package host.templates;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

public class HostTemplateRenderer implements TemplateRenderer {
    private final VelocityEngine engine = new VelocityEngine();
    private final I18nResolver i18n;

    public HostTemplateRenderer(I18nResolver i18n) {
        this.i18n = i18n;
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
        engine.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        engine.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        engine.getTemplate(templateName.replaceFirst("^/", ""), "UTF-8").merge(context(context), writer);
        writer.flush();
    }

    @Override
    public String renderFragment(String fragment, Map<String, Object> context) {
        StringWriter out = new StringWriter();
        engine.evaluate(context(context), out, "fragment", fragment);
        return out.toString();
    }

    private VelocityContext context(Map<String, Object> values) {
        VelocityContext context = new VelocityContext(new java.util.HashMap<>(values));
        context.put("esc", new Escaper());
        context.put("i18n", i18n);
        return context;
    }

    public static final class Escaper {
        public String html(Object text) {
            return text == null ? "" : StringEscapeUtils.escapeHtml4(text.toString());
        }
    }
}
