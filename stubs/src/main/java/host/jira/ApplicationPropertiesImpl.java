// Stand-in Jira: the Jira application properties (jira.version from the host data).
package host.jira;

import com.atlassian.jira.config.properties.ApplicationProperties;
import host.HostData;

public class ApplicationPropertiesImpl implements ApplicationProperties {
    private final HostData data;

    public ApplicationPropertiesImpl(HostData data) {
        this.data = data;
    }

    @Override
    public String getString(String key) {
        return "jira.version".equals(key) ? data.version : null;
    }
}
