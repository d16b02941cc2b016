// Stand-in host: SAL's ApplicationProperties (home directory, product version).
package host.sal;

import com.atlassian.sal.api.ApplicationProperties;
import host.Host;

import java.io.File;

public class HostApplicationProperties implements ApplicationProperties {
    private final Host host;

    public HostApplicationProperties(Host host) {
        this.host = host;
    }

    @Override
    public File getHomeDirectory() {
        return host.home.toFile();
    }

    @Override
    public String getVersion() {
        return host.data.version;
    }
}
