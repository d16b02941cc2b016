// Stand-in Stash: what Stash hands its authentication success handlers after a login: the user and
// the login's request and response.
package host.stash;

import com.atlassian.stash.auth.HttpAuthenticationSuccessContext;
import com.atlassian.stash.user.StashUser;
import host.HostData;
import host.web.RequestContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class StashLogin implements HttpAuthenticationSuccessContext {
    private final HostData.User user;

    public StashLogin(HostData.User user) {
        this.user = user;
    }

    @Override
    public StashUser getUser() {
        return StashUserImpl.of(user);
    }

    @Override
    public HttpServletRequest getRequest() {
        return RequestContext.request();
    }

    @Override
    public HttpServletResponse getResponse() {
        return RequestContext.response();
    }
}
