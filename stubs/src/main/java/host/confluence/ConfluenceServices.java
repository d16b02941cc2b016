// Stand-in Confluence: the stand-in Confluence's service implementations the host registers on
// Confluence, and the names the plugin looks some of them up by in Confluence's container.
package host.confluence;

import host.plugin.HostPluginAccessor;

import java.util.List;
import java.util.Map;

public final class ConfluenceServices {
    private ConfluenceServices() {
    }

    public static List<Class<?>> services() {
        return List.of(ConfluenceUsers.class, ConfluenceSpaces.class, ConfluenceLicensing.class, ConfluenceFormats.class,
                ScheduledJobManagerImpl.class);
    }

    /** Container name to the service registered under it. */
    public static Map<String, Class<?>> names() {
        return Map.of("userAccessor", ConfluenceUsers.class, "userManager", ConfluenceUsers.class,
                "spaceManager", ConfluenceSpaces.class, "permissionManager", ConfluenceSpaces.class,
                "readOnlyLicenseCalculator", ConfluenceLicensing.class, "licenseService", ConfluenceLicensing.class,
                "scheduledJobManager", ScheduledJobManagerImpl.class, "pluginAccessor", HostPluginAccessor.class);
    }
}
