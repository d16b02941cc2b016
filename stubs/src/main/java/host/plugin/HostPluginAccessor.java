// Stand-in host: the plugin accessor and plugin retrieval service; the one plugin installed is
// the one whose descriptor the host read.
package host.plugin;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.osgi.bridge.external.PluginRetrievalService;
import host.PluginDescriptor;

import java.net.URL;
import java.util.Map;

public class HostPluginAccessor implements PluginAccessor, PluginRetrievalService, Plugin, PluginInformation {
    private final PluginDescriptor descriptor;

    public HostPluginAccessor(PluginDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Only the plugin the host read is known; any other key gives null, while the real accessor
     * finds every installed plugin.
     */
    @Override
    public Plugin getPlugin(String key) {
        return descriptor.key.equals(key) ? this : null;
    }

    @Override
    public Plugin getPlugin() {
        return this;
    }

    @Override
    public String getKey() {
        return descriptor.key;
    }

    @Override
    public String getName() {
        return descriptor.name;
    }

    @Override
    public PluginInformation getPluginInformation() {
        return this;
    }

    @Override
    public URL getResource(String path) {
        return HostPluginAccessor.class.getResource(path.startsWith("/") ? path : "/" + path);
    }

    @Override
    public String getVersion() {
        return descriptor.version;
    }

    @Override
    public Map<String, String> getParameters() {
        return descriptor.params;
    }
}
