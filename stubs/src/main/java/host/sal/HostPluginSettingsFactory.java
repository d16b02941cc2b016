// Stand-in host: SAL's plugin settings, kept in <home>/plugin-settings.ser and written on each change.
package host.sal;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import host.Host;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class HostPluginSettingsFactory implements PluginSettingsFactory {
    private final Path file;
    private final Map<String, Object> values;

    @SuppressWarnings("unchecked")
    public HostPluginSettingsFactory(Host host) throws IOException, ClassNotFoundException {
        file = host.home.resolve("plugin-settings.ser");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file); ObjectInputStream objects = new ObjectInputStream(in)) {
                values = (Map<String, Object>) objects.readObject();
            }
        } else {
            values = new HashMap<>();
        }
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return new Settings("global:");
    }

    @Override
    public PluginSettings createSettingsForKey(String key) {
        return new Settings("key:" + key + ":");
    }

    private synchronized Object get(String key) {
        return values.get(key);
    }

    private synchronized Object put(String key, Object value) {
        // This stub accepts any Serializable value, whereas SAL plugin settings accept only
        // String, List of String, Map of String to String and Properties values and reject
        // anything else with an IllegalArgumentException.
        if (value != null && !(value instanceof Serializable)) {
            throw new IllegalArgumentException("Plugin settings hold serializable values only: " + value.getClass());
        }
        Object old = value == null ? values.remove(key) : values.put(key, value);
        try (OutputStream out = Files.newOutputStream(file); ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(values);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return old;
    }

    private final class Settings implements PluginSettings {
        private final String prefix;

        private Settings(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Object get(String key) {
            return HostPluginSettingsFactory.this.get(prefix + key);
        }

        @Override
        public Object put(String key, Object value) {
            return HostPluginSettingsFactory.this.put(prefix + key, value);
        }
    }
}
