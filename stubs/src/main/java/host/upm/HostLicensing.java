// Stand-in host: the plugin licensing (UPM) and the host's own licence facts. The licence manager
// always answers "no licence": nothing here can make a licence check pass, and no licence event
// is ever sent to the registered listeners.
package host.upm;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import host.HostData;
import host.PluginDescriptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostLicensing implements PluginLicenseManager, PluginLicenseEventRegistry, HostLicenseInformation, LicenseHandler {
    private final PluginDescriptor descriptor;
    private final HostData data;
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public HostLicensing(PluginDescriptor descriptor, HostData data) {
        this.descriptor = descriptor;
        this.data = data;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    @Override
    public String getPluginKey() {
        return descriptor.key;
    }

    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean isDataCenter() {
        // Always false in this stub, whatever licences the host data holds; the real host answers
        // from its licence.
        return false;
    }

    @Override
    public boolean isEvaluation() {
        return data.licenses.stream().anyMatch(license -> "EVALUATION".equals(license.type));
    }

    @Override
    public Option<String> getEdition() {
        return data.licenses.isEmpty() ? Option.none() : Option.some(data.licenses.get(0).type);
    }
}
