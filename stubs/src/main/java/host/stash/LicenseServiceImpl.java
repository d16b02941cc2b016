// Stand-in Stash: the licence service; the licensed users are the active members of the licensed groups.
package host.stash;

import com.atlassian.stash.license.LicenseService;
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
}
