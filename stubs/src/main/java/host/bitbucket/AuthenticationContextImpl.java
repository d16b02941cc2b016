// Stand-in Bitbucket: the authentication context; a request is authenticated when the host's front
// knows its user.
package host.bitbucket;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import host.web.RequestContext;

public class AuthenticationContextImpl implements AuthenticationContext {
    @Override
    public boolean isAuthenticated() {
        return RequestContext.user() != null;
    }
}
