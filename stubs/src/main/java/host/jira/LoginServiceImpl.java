// Stand-in Jira: the login service; counts each user's successful logins in the host data.
package host.jira;

import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.security.login.LoginService;
import host.HostData;

public class LoginServiceImpl implements LoginService {
    private final HostData data;

    public LoginServiceImpl(HostData data) {
        this.data = data;
    }

    @Override
    public LoginInfo getLoginInfo(String userName) {
        HostData.User user = data.user(userName);
        if (user == null) {
            return null;
        }
        long count;
        synchronized (user) {
            count = user.loginCount;
        }
        // Only the login count is kept in this stub, while Jira's LoginInfo also carries the last
        // login times and the failed login counts.
        return () -> count;
    }

    /** The host calls this on each successful login of the user. */
    public void recordLogin(String userName) {
        HostData.User user = data.user(userName);
        if (user != null) {
            synchronized (user) {
                user.loginCount++;
            }
        }
    }
}
