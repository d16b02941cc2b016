// Stand-in Jira: the Jira licence service; the licences and server id of the host data.
package host.jira;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.license.LicensedApplications;
import host.HostData;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class JiraLicenseServiceImpl implements JiraLicenseService {
    private final HostData data;

    public JiraLicenseServiceImpl(HostData data) {
        this.data = data;
    }

    @Override
    public Iterable<LicenseDetails> getLicenses() {
        List<LicenseDetails> licenses = data.licenses.stream().map(Details::new).collect(Collectors.toList());
        return licenses;
    }

    @Override
    public String getServerId() {
        return data.serverId;
    }

    private static final class Details implements LicenseDetails, LicensedApplications {
        private final HostData.License license;

        Details(HostData.License license) {
            this.license = license;
        }

        @Override
        public String getApplicationDescription() {
            return license.application;
        }

        @Override
        public LicenseType getLicenseType() {
            return license.type == null ? null : () -> license.type;
        }

        @Override
        public String getSupportEntitlementNumber() {
            return license.sen;
        }

        @Override
        public JiraLicense getJiraLicense() {
            return () -> license.maxUsers;
        }

        @Override
        public LicensedApplications getLicensedApplications() {
            return this;
        }

        // The licence covers one application; its key is the application name in lower case, e.g. "jira-software".
        @Override
        public Set<ApplicationKey> getKeys() {
            return license.application == null ? Collections.emptySet()
                    : Collections.singleton(ApplicationKey.valueOf(license.application.trim().toLowerCase().replaceAll("\\s+", "-")));
        }

        @Override
        public int getUserLimit(ApplicationKey key) {
            return getKeys().contains(key) ? license.maxUsers : 0;
        }
    }
}
