// Stand-in host: SAL's XSRF token accessor; the token is kept in the user's session under
// atlassian.xsrf.token, made at the first call that may create it.
package host.sal;

import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.security.random.DefaultSecureTokenGenerator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class HostXsrfTokenAccessor implements XsrfTokenAccessor {
    static final String TOKEN = "atlassian.xsrf.token";

    @Override
    public String getXsrfToken(HttpServletRequest request, HttpServletResponse response, boolean create) {
        HttpSession session = request.getSession(create);
        String token = session == null ? null : (String) session.getAttribute(TOKEN);
        if (token == null && create) {
            token = DefaultSecureTokenGenerator.getInstance().generateToken();
            session.setAttribute(TOKEN, token);
        }
        return token;
    }
}
