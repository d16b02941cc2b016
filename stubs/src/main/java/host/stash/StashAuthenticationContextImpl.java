// Stand-in Stash: the authentication context; the current request's user is the authenticated one.
package host.stash;

import com.atlassian.stash.user.StashAuthenticationContext;
import host.web.RequestContext;

public class StashAuthenticationContextImpl implements StashAuthenticationContext {
    @Override
    public boolean isAuthenticated() {
        return RequestContext.user() != null;
    }
}
