// Stand-in Confluence: the licence service and the licensed-user count over the host data's
// Confluence licence and licensed groups.
package host.confluence;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.util.LicenseCalculator;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import host.HostData;

public class ConfluenceLicensing implements LicenseCalculator, LicenseService {
    private final HostData data;

    public ConfluenceLicensing(HostData data) {
        this.data = data;
    }

    @Override
    public int getNumberOfLicensedUsers() {
        return data.licensedUsers().size();
    }

    /** The host data's Confluence licence, or null when it holds none. */
    @Override
    public ConfluenceLicense retrieve() {
        HostData.License license = data.licenses.stream().filter(l -> "Confluence".equalsIgnoreCase(l.application)).findFirst().orElse(null);
        return license == null ? null : new ConfluenceLicense() {
            @Override
            public LicenseType getLicenseType() {
                return LicenseType.valueOf(license.type);
            }

            @Override
            public int getLicenseVersion() {
                return license.version;
            }

            @Override
            public int getMaximumNumberOfUsers() {
                return license.maxUsers;
            }
        };
    }
}
