// Stand-in host: SAL's I18nResolver over the plugin's i18n resource; a missing key reads as itself.
package host.sal;

import com.atlassian.sal.api.message.I18nResolver;
import host.Host;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class HostI18nResolver implements I18nResolver {
    private final ResourceBundle bundle;

    public HostI18nResolver(Host host) {
        // This stub always reads the root-locale bundle, whereas SAL's resolver looks keys up in
        // the locale of the current request or user.
        bundle = ResourceBundle.getBundle(host.plugin.i18n.replace('/', '.'), Locale.ROOT);
    }

    @Override
    public String getText(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        return MessageFormat.format(getText(key), (Object[]) arguments);
    }
}
