// Stand-in Bitbucket: the licence service; the host data's Bitbucket licence and server id, and
// the number of users that hold a licence.
package host.bitbucket;

import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.bitbucket.BitbucketServerLicense;
import host.HostData;

public class LicenseServiceImpl implements LicenseService {
    private final HostData data;

    public LicenseServiceImpl(HostData data) {
        this.data = data;
    }

    @Override
    public int getLicensedUsersCount() {
        return data.licensedUsers().size();
    }

    @Override
    public BitbucketServerLicense get() {
        HostData.License license = data.licenses.stream().filter(l -> "Bitbucket".equals(l.application)).findFirst().orElse(null);
        return license == null ? null : new BitbucketServerLicense() {
            @Override
            public String getServerId() {
                return data.serverId;
            }

            @Override
            public LicenseType getLicenseType() {
                return LicenseType.valueOf(license.type);
            }

            @Override
            public int getMaximumNumberOfUsers() {
                return license.maxUsers;
            }
        };
    }
}
