// Stand-in Bitbucket: calls the logout of the plugin's HTTP authentication handlers
// (http-auth-handler modules) when a user logs out, before the session ends.
package host.bitbucket;

import com.atlassian.bitbucket.auth.HttpLogoutHandler;
import host.Host;
import host.HostData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.util.List;

public class BitbucketLogout {
    private final Host host;
    private List<HttpLogoutHandler> handlers;

    public BitbucketLogout(Host host) {
        this.host = host;
    }

    public synchronized void logout(HostData.User user, HttpServletRequest request, HttpServletResponse response) {
        if (handlers == null) {
            handlers = host.instances("http-auth-handler", HttpLogoutHandler.class);
        }
        for (HttpLogoutHandler handler : handlers) {
            handler.logout(BitbucketUser.of(user), request, response);
        }
    }
}
