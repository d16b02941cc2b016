/*
 * Decides for each page request whether the user must be redirected to the full-page notification
 * approval page. getContextMap first excludes maintenance and admin pages, static resources, REST
 * calls, configured skip paths and automated user agents, then builds a redirect URL that carries
 * the encoded current location. For requests that remain, it loads the user's or anonymous
 * visitor's notifications and stores them as a request attribute for BannerPanelContextProvider.
 * It then checks the "intercept" notifications against new-user, group and mute-cookie rules. When
 * none applies, it writes the "wit-announce-token" cookie and cancels the redirect. init must run
 * first so that the configured skip pattern replaces the default "/foo".
 */
package com.norsabex.panels;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.norsabex.AnnouncerHelper;
import com.norsabex.ao.NotificationService;
import com.norsabex.cache.NotificationCacheEntry;
import com.norsabex.cache.NotificationCacheList;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.services.TokenChangeService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FullPageInterceptProvider implements ContextProvider
{

    private final LicenseCounter licenseCounter;
    private final UserManager userManager;
    private final PluginLicenseManager licenseManager;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final NotificationService notificationService;
    /**
     * Holds the default pattern until init replaces it. apply tests paths against whichever
     * pattern is current.
     */
    private Pattern skipPaths = Pattern.compile("/foo");
    private final TokenChangeService tokenChangeService;
    private final static Logger logger = LoggerFactory.getLogger(FullPageInterceptProvider.class);

    public FullPageInterceptProvider(LicenseCounter licenseCounter, UserManager userManager,
                                     PluginSettingsFactory pluginSettingsFactory, PluginLicenseManager licenseManager,
                                     TokenChangeService tokenChangeService, NotificationService notificationService)
    {
        this.licenseCounter = licenseCounter;
        this.userManager = userManager;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.licenseManager = licenseManager;
        this.tokenChangeService = tokenChangeService;
        this.notificationService = notificationService;
    }

    @Override
    public void init(Map<String, String> context) throws PluginParseException
    {
        // The skip pattern comes from licenseCounter and is compiled once per init call.
        skipPaths =  Pattern.compile(licenseCounter.getSkippedPaths());
    }

    /**
     * Returns the 64-character SHA-256 hex digest of the remote user key, or "anon" when there is
     * none. The same value appears in mute cookie names and in the token cookie value.
     */
    public static String getUserKey(UserManager userManager)
    {
        String uKey = "anon";
        if (userManager.getRemoteUserKey() != null)
        {
            uKey = DigestUtils.sha256Hex(userManager.getRemoteUserKey().getStringValue());
        }
        return uKey;
    }

    /**
     * Returns true at the first notification that should intercept this user. A mute cookie named
     * "com.norsabex.mute_<id>_<uKey>" (name compared case-insensitively) overrides that
     * notification's earlier result. Its value is "<id>#<epoch millis>".
     */
    @SuppressWarnings("java:S135")
    private boolean isNotificationFound(List<NotificationCacheEntry> notifications, HttpServletRequest httpServletRequest)
    {
        // gotNotification is carried across iterations, but the loop breaks as soon as it becomes
        // true, so each later iteration starts from false.
        boolean gotNotification = false;
        UserProfile user = userManager.getRemoteUser();
        String uKey = getUserKey(userManager);
        logger.debug("Inside isNotificationFound method uKey:" + uKey + ": username:" + (user!=null?user.getUsername() : "anonymous"));
        for (NotificationCacheEntry notification : notifications)
        {
            if (notification.isNewUser)
            {
                if (licenseCounter.isNewUser(userManager.getRemoteUser()))
                {
                    gotNotification = true;
                }
            }
            // A notification with neither a group filter nor the new-user flag always qualifies. A
            // group-filtered one qualifies only if the user is in one of its groups.
            if (notification.getFilterGroups())
            {
                if (isUserInGroups(notification))
                {
                    gotNotification = true;
                    logger.debug("notification.getFilterGroups() && isUserInGroups(username, notification):" + gotNotification);
                }
            } else if (!notification.getFilterGroups() && !notification.isNewUser)
            {
                gotNotification = true;
                logger.debug("!notification.getFilterGroups() gotNotification:" + gotNotification);
            }
            logger.debug("notification.getID():" + notification.getID() +" :notification.getID()+\"_\"+uKey:+"+notification.getID() +"_"+ uKey);
            // The mute cookie check runs after the rules above, so a matching cookie can set the
            // result to true or false for this notification.
            Cookie[] cookies = httpServletRequest.getCookies();
            if (cookies != null)
            {
                for (Cookie cookie : cookies)
                {
                    logger.debug("Cookie name check (cookie.getName().equalsIgnoreCase):com.norsabex.mute_" + notification.getID() + "_" + uKey);
                    if (cookie.getName().equalsIgnoreCase("com.norsabex.mute_" + notification.getID() + "_" + uKey))
                    {
                        // The value has the form "<id>#<millis>". A matching id whose time has
                        // passed gives true, and a future time gives false. For example, "12#1700"
                        // at time 1800 gives true for notification 12. A malformed value throws,
                        // and the catch in getContextMap handles it.
                        if (Integer.parseInt(cookie.getValue().split("#")[0]) == notification.getID() &&
                                Long.parseLong(cookie.getValue().split("#")[1]) <= System.currentTimeMillis())
                        {
                            gotNotification = true;
                            logger.debug("Inside cookie check setting gotNotification to true:" + gotNotification);
                        } else
                        {
                            gotNotification = false;
                            logger.debug("Else block executed Inside cookie check setting gotNotification to false:" + gotNotification);
                        }
                    }
                }
            }
            // The first qualifying notification ends the search.
            if (gotNotification)
            {
                break;
            }
        }
        logger.debug("Returning gotNotification:"+gotNotification);
        return gotNotification;
    }

    @Override
    @SuppressWarnings("java:S134")
    public Map<String, Object> getContextMap(Map<String, Object> context)
    {
        // Any exception is logged as a warning and the context is returned as it stands. Because
        // doRedirect and redirectURL are only added at the end, they are missing after a failure.
        try{
        // licenseCounter supplies the current servlet request and response.
        HttpServletRequest httpServletRequest = licenseCounter.getRequestObject();
        HttpServletResponse httpServletResponse = licenseCounter.getResponseObject();
        // Starts as true, and each exclusion below clears it.
        boolean doRedirect = true;
        UserProfile userProfile = userManager.getRemoteUser();
        String userName = userProfile != null ? userProfile.getUsername() : "anonymous";
        logger.debug("getContextMap start username:" + userName);
        logger.debug("httpServletRequest.getRequestURI():"+httpServletRequest.getRequestURI());
        // Stays empty unless the token branch builds a URL.
        String redirectUrl = "";
        // Maintenance-mode requests, the plugin's own list and approval pages, skip-pattern or
        // ignored-URL matches, SSH and branch model servlets never redirect.
        if ((httpServletRequest.getParameter("X-ATLASSIAN-MAINTENANCE") != null) ||
                httpServletRequest.getRequestURI().endsWith("/norsabex/admin/notifications/list") ||
                httpServletRequest.getRequestURI().endsWith("/norsabex/approval/notifications") ||
                (apply(httpServletRequest.getRequestURI())) || (httpServletRequest.getRequestURI().contains("/plugins/servlet/ssh")) ||
                (httpServletRequest.getRequestURI().contains("/plugins/servlet/branchmodel/projects/"))
        )
        {
            doRedirect = false;

        } else
        {
            // Images, requests carrying the X-NORSABEX-NO-CHECK header, the cookie-check servlet,
            // static, batch, resource and REST paths under the context path, and several plugin
            // pages also skip the redirect.
            if (httpServletRequest.getRequestURI().endsWith(".png") ||
                    httpServletRequest.getRequestURI().endsWith(".jpg") ||
                    httpServletRequest.getHeader("X-NORSABEX-NO-CHECK") != null ||
                    httpServletRequest.getRequestURI().endsWith("/plugins/servlet/norsabex/announcer/cookieCheck") ||
                    httpServletRequest.getRequestURI().endsWith("/norsabex/approval/notifications") ||
                    httpServletRequest.getRequestURI().startsWith(httpServletRequest.getContextPath() + "/s/") ||
                    httpServletRequest.getRequestURI().startsWith(httpServletRequest.getContextPath() + "/images/") ||
                    httpServletRequest.getRequestURI().startsWith(httpServletRequest.getContextPath() + "/rest/") ||
                    httpServletRequest.getRequestURI().startsWith(httpServletRequest.getContextPath() + "/download/contextbatch") ||
                    httpServletRequest.getRequestURI().startsWith(httpServletRequest.getContextPath() + "/download/superbatch") ||
                    httpServletRequest.getRequestURI().startsWith(httpServletRequest.getContextPath() + "/download/batch") ||
                    httpServletRequest.getRequestURI().startsWith(httpServletRequest.getContextPath() + "/download/resources/") ||
                    httpServletRequest.getRequestURI().endsWith("/plugins/servlet/dev-toolbar") ||
                    httpServletRequest.getRequestURI().endsWith("/plugins/servlet/ssh") ||
                    httpServletRequest.getRequestURI().endsWith("/norsabex/admin/notification/user-list") ||
                    httpServletRequest.getRequestURI().contains("/norsabex/report/notifications") ||
                    httpServletRequest.getRequestURI().contains("/norsabex/profile/notifications") ||
                    httpServletRequest.getRequestURI().contains("/plugins/servlet/desk/portal/1")
            )
            {
                doRedirect = false;

            } else
            {
                // The setting holds a regular expression for user agents that must not be
                // redirected. When it is unset or empty, the default excludes Jakarta
                // Commons-HttpClient and "Java/1.x" clients, such as "Java/1.8.0_292".
                String userAgentRegexp = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.ignored.userAgents");
                if ((userAgentRegexp == null) || (userAgentRegexp.isEmpty()))
                {
                    userAgentRegexp = "^(Jakarta Commons-HttpClient|Java\\/1\\.\\d+).+";
                }
                String userAgent = httpServletRequest.getHeader("user-agent");
                if ((userAgent != null) && (!userAgent.isEmpty()))
                {
                    try
                    {
                        // String.matches requires the whole user agent to match. An invalid
                        // configured pattern throws, and the exception is logged here, so
                        // interception stays enabled.
                        if (userAgent.matches(userAgentRegexp))
                        {
                            logger.debug(String.format("Applying %s to user agent %s", userAgentRegexp, userAgent));
                            doRedirect = false;
                        }

                    } catch (Exception e)
                    {
                        logger.error(String.format("Error applying %s to user agent %s", userAgentRegexp, userAgent));
                        logger.error("Intercept enabled");
                        e.printStackTrace();
                    }
                }

                String value = getCookieValue("wit-announce-token", httpServletRequest);
                if (value != null)
                {
                    // The token and the hashed user key form the same "<token>-<uKey>" pair that
                    // is written to the cookie below.
                    String currentToken = tokenChangeService.getToken();
                    logger.debug("currentToken:" + currentToken);
                    String uKey = "anon";
                    if (userManager.getRemoteUserKey() != null)
                        uKey = DigestUtils.sha256Hex(userManager.getRemoteUserKey().getStringValue());
                    logger.debug("Looking for cookie value:" + value);
                    logger.debug(" Found currentToken and uKey (currentToken-uKey):" + currentToken + "-" + uKey);
                    // Without a current token, no redirect is attempted.
                    if (currentToken == null)
                    {
                        doRedirect = false;
                    } else
                    {
                        logger.debug("doRedirect: " + doRedirect);
                        String qString = "";
                        if (httpServletRequest.getQueryString() != null)
                            qString = "?" + httpServletRequest.getQueryString();
                        try
                        {
                            String currentUrl = "";
                            if (httpServletRequest.getRequestURI().contains("IssueNavAction"))
                            {
                                logger.debug("Detected 'IssueNavAction' in request URI.");
                                // For IssueNavAction requests, only the "?query" part is encoded
                                // as the return location.
                                currentUrl = URLEncoder.encode(qString, "UTF-8");
                            } else
                            {
                                logger.debug("'IssueNavAction' not found in request URI.");
                                // The URI already includes the context path. For example,
                                // "/ctx/browse/ABC-1" with query "a=b" encodes to
                                // "%2Fctx%2Fbrowse%2FABC-1%3Fa%3Db".
                                currentUrl = URLEncoder.encode(httpServletRequest.getRequestURI() + qString, "UTF-8");
                            }
                            // The approval page receives the encoded location in its redirectURL
                            // parameter.
                            redirectUrl = httpServletRequest.getContextPath() + "/plugins/servlet/norsabex/approval/notifications?redirectURL=" + currentUrl;
                            logger.debug("redirectUrl:" + redirectUrl);
                        } catch (UnsupportedEncodingException e)
                        {
                            logger.error("UnsupportedEncodingException:" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Image requests that end at "/error404" never redirect, whatever was decided above.
        if (httpServletRequest.getHeader("accept") != null && httpServletRequest.getHeader("accept").contains("image/") && httpServletRequest.getRequestURI().endsWith("/error404"))
        {
            doRedirect = false;
        }
        if (doRedirect)
        {
            String uKey = getUserKey(userManager);
            NotificationCacheList allNotifications = null;
            List<NotificationCacheEntry> interceptNotifications = null;
            logger.debug("UserProfile user:" + userProfile);
            // Anonymous users are tracked by the anonymous id from getAnonymousId. If that is null,
            // interceptNotifications stays null, no redirect happens and the token cookie is
            // written.
            if (userProfile == null)
            {
                // Anonymous visitors are tracked by an id from AnnouncerHelper.getAnonymousId,
                // which receives the response as well as the request.
                String sessionId = AnnouncerHelper.getAnonymousId(httpServletRequest, httpServletResponse);
                logger.debug("User is anonymous. AnnouncerHelper.getAnonymousId sessionId:" + sessionId);
                if (sessionId != null)
                {
                    logger.debug("Getting getAllNotificationsForAnonymous:" + sessionId);
                    allNotifications = notificationService.getAllNotificationsForAnonymous(sessionId);
                    // Stores the full list so that BannerPanelContextProvider can reuse it later
                    // in the same request.
                    httpServletRequest.setAttribute("Announcer_Notifications", allNotifications);
                    // Only notifications of the "intercept" kind can trigger the full-page
                    // redirect.
                    interceptNotifications = allNotifications.getEntries("intercept");
                    logger.debug("Getting getAllNotificationsForAnonymous:" + (interceptNotifications != null ? interceptNotifications.size() : ""));
                }
            } else
            {
                logger.debug("Getting notification for application user:"+userName);
                allNotifications = notificationService.getAllNotificationsForUser(userProfile);
                httpServletRequest.setAttribute("Announcer_Notifications", allNotifications);
                interceptNotifications = allNotifications.getEntries("intercept");
            }
            boolean gotNotification = false;
            // A null or empty list leaves gotNotification false, so the token cookie is written.
            if (CollectionUtils.isNotEmpty(interceptNotifications))
            {
                gotNotification = isNotificationFound(interceptNotifications, httpServletRequest);
            }
            if (!gotNotification)
            {
                logger.debug("No notifications found");
                String path = httpServletRequest.getContextPath();
                // The cookie value is "<token>-<uKey>". It lasts 7 * 24 * 3600 = 604800 seconds
                // (one week) and uses the context path as its path, or "/" when that path is
                // empty.
                AnnouncerHelper.setCookie("wit-announce-token", tokenChangeService.getToken() + "-" + uKey, 7 * 24 * 3600,
                        StringUtils.isEmpty(path) ? "/" : path, httpServletRequest, httpServletResponse);
                doRedirect = false;
            }
        }
        // The template reads doRedirect and redirectURL. redirectURL may be empty even when
        // doRedirect is true.
        context.put("doRedirect", doRedirect);
        context.put("redirectURL", redirectUrl);
        logger.debug("context value before returning:"+context);
        logger.debug("getContextMap end username:" + userName);
      }
      catch(Exception e){
        logger.warn("Announcer encountered an error while verifying the user-full page redirect check.", e);
      }
        return context;
    }

    @SuppressWarnings("java:S4784")
    private boolean apply(String path)
    {
        // A null pattern or a null path counts as not skipped.
        if ((skipPaths == null) || (path == null)) return false;
        // find() succeeds if the pattern matches anywhere in the path.
        boolean skipped = skipPaths.matcher(path).find();
        if (skipped) return skipped;
        String ignoreUrls = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.ignored.urls");
        boolean found=false;
        if(StringUtils.isNoneBlank(ignoreUrls)) {
          // The ignored URLs setting is split on "|" and each entry is tested as a substring. For
          // example, "/a|/b" skips any path containing "/a" or "/b". A blank setting yields false.
          return Arrays.stream(ignoreUrls.split("\\|")).anyMatch(url -> path.contains(url));
        }
        return found;
    }

    public boolean getCheckLicense()
    {
        // Always returns true.
        return true;
    }

    /**
     * Matches the name exactly and case-sensitively, and returns the first match or an empty
     * string.
     */
    private String getCookieValue(String name, HttpServletRequest request)
    {
        if (request.getCookies() == null) return "";
        for (Cookie cookie : request.getCookies())
        {
            if (cookie.getName().equals(name))
                return cookie.getValue();
        }
        return "";
    }

    public boolean isUserInGroup(final String group)
    {
        logger.debug("Looking for " + group);
        // Here a null or empty group counts as a match, while an anonymous user yields false.
        if (group != null && !group.isEmpty())
        {
            final UserKey userKey = userManager.getRemoteUserKey();
            if (userKey == null)
            {
                logger.debug("user not found - false");
                return false;
            }
            boolean retVal = userManager.isUserInGroup(userKey, group);
            logger.debug("Returning " + retVal);
            return retVal;
        }
        return true;
    }

    @SuppressWarnings("java:S5804")
    public boolean isUserInGroups(NotificationCacheEntry notification)
    {
        // Splits the group target on commas without trimming, and returns true at the first group
        // the user belongs to.
        String[] groups = notification.getGroupTarget().split(",");
        boolean found = false;
        for (String group : groups)
        {
            if (AnnouncerHelper.isUserInGroup(userManager, group))
            {
                found = true;
                break;
            }
        }
        logger.debug("isUserInGroups found?"+found);
        return found;
    }
}
