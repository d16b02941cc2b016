// Stand-in Jira: the XSRF token generator; one token per HTTP session, kept in the session.
package host.jira;

import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import host.web.RequestContext;

import java.security.SecureRandom;
import java.util.HexFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class XsrfTokenGeneratorImpl implements XsrfTokenGenerator {
    static final String SESSION_ATTRIBUTE = "jira.xsrf.token";
    private final SecureRandom random = new SecureRandom();

    @Override
    public String generateToken(HttpServletRequest request) {
        HttpServletRequest req = request != null ? request : RequestContext.request();
        if (req == null) {
            return null;
        }
        // The token lives in the HTTP session in this stub, whereas Jira keeps it in the
        // atlassian.xsrf.token cookie and checks requests against that cookie.
        HttpSession session = req.getSession(true);
        synchronized (session) {
            String token = (String) session.getAttribute(SESSION_ATTRIBUTE);
            if (token == null) {
                byte[] bytes = new byte[20];
                random.nextBytes(bytes);
                token = HexFormat.of().formatHex(bytes);
                session.setAttribute(SESSION_ATTRIBUTE, token);
            }
            return token;
        }
    }

    @Override
    public boolean validateToken(HttpServletRequest request, String token) {
        HttpServletRequest req = request != null ? request : RequestContext.request();
        HttpSession session = req == null ? null : req.getSession(false);
        Object stored = session == null ? null : session.getAttribute(SESSION_ATTRIBUTE);
        return token != null && token.equals(stored);
    }
}
