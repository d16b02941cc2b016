// Stand-in Bamboo: the user manager (com.atlassian.bamboo.user.BambooUserManager) over the host data.
package host.bamboo;

import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import host.HostData;

public class BambooUserManagerImpl implements BambooUserManager {
    private final HostData data;

    public BambooUserManagerImpl(HostData data) {
        this.data = data;
    }

    @Override
    public BambooUser getBambooUser(String username) {
        HostData.User user = data.user(username);
        // Answers only the e-mail; Bamboo's BambooUser also gives the name and full name.
        return user == null ? null : () -> user.email;
    }
}
