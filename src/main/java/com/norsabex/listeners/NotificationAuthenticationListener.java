package com.norsabex.listeners;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.stash.auth.HttpAuthenticationSuccessContext;
import com.atlassian.stash.auth.HttpAuthenticationSuccessHandler;
import com.atlassian.stash.user.StashUser;
import com.norsabex.ao.NotificationService;
import com.norsabex.cache.NotificationCacheEntry;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * After a successful Stash login, this sends the user to the approval page when login-time
 * notifications are pending.
 */
public class NotificationAuthenticationListener implements HttpAuthenticationSuccessHandler {
    private final Logger logger= LoggerFactory.getLogger(NotificationAuthenticationListener.class);

    private final UserManager userManager;
    private final NotificationService notificationService;

    public NotificationAuthenticationListener(UserManager userManager, NotificationService notificationService) {
        this.notificationService = notificationService;
        this.userManager = userManager;
    }

    @Override
    public boolean onAuthenticationSuccess(HttpAuthenticationSuccessContext context) {
        StashUser stashUser = context.getUser();
        String username=stashUser.getName();
        // Notifications are looked up for the remote user's profile. The StashUser name is used
        // only for logging.
        UserProfile userProfile = userManager.getRemoteUser();
        HttpServletRequest request = context.getRequest();
        HttpServletResponse response = context.getResponse();
        String queryString="";
        logger.debug("Looking at "+username);

        // The "login" type limits this to notifications that are shown at login.
        List<NotificationCacheEntry> notifications=notificationService.getAllNotificationsForUser(userProfile, "login").getEntries();
        if (!notifications.isEmpty()){
            logger.debug("Got notifications");

            // The original query string is URL-encoded onto the redirectURL parameter so that its
            // ?, & and = stay inside it. For example, "a=1&b=2" becomes "%3Fa%3D1%26b%3D2".
            if (request.getQueryString()!=null)
                try {
                    queryString=URLEncoder.encode("?"+request.getQueryString(),"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            try {
                // The approval servlet gets type=login, and the original request URI with its encoded
                // query string, when there is one, as redirectURL.
                response.sendRedirect(response.encodeRedirectURL(request.getContextPath() + "/plugins/servlet/norsabex/approval/notifications?type=login&redirectURL=" + request.getRequestURI()+ queryString ));
                // True is returned only after the redirect was sent.
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        logger.debug("done");
        // False is returned when nothing is pending or when sendRedirect threw.
        return false;
    }



}
