/*
 * Shows a full-page notice that the current user must acknowledge, and records that
 * acknowledgement. GET loads the login or intercept notifications for the signed-in user, or the
 * intercept list for an anonymous session id. It picks the first entry that passes its group
 * filter and is not muted by a cookie, then renders it with this servlet exposed to the template
 * as "helper". When nothing qualifies, it sets a token cookie and renders a redirect page instead.
 * POST records the confirmation when asked, then reruns GET so the next pending notice or the
 * redirect follows.
 */
package com.norsabex.servlets;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.norsabex.AnnouncerHelper;
import com.norsabex.DisplayTypeHolder;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import com.norsabex.cache.NotificationCacheEntry;
import com.norsabex.format.FormatService;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.panels.FullPageInterceptProvider;
import com.norsabex.services.GlobalConfigurationService;
import com.norsabex.services.TokenChangeService;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationApprovalServlet extends HttpServlet
{

    private static final Logger logger = LoggerFactory.getLogger(NotificationApprovalServlet.class);

    private final TemplateRenderer templateRenderer;
    private final TokenChangeService tokenChangeService;
    private final UserManager userManager;
    private final I18nResolver i18nResolver;
    private final NotificationService notificationService;
    private final FormatService formatService;
    private final GlobalConfigurationService globalConfigurationService;
    private final LicenseCounter licenseCounter;

    public NotificationApprovalServlet(
        TemplateRenderer templateRenderer,
        UserManager userManager,
        NotificationService notificationService,
        LicenseCounter licenseCounter,
        I18nResolver i18nResolver,
        TokenChangeService tokenChangeService,
        FormatService formatService,
        GlobalConfigurationService globalConfigurationService
    )
    {
        this.templateRenderer = templateRenderer;
        this.userManager = userManager;
        this.notificationService = notificationService;
        this.licenseCounter = licenseCounter;
        this.i18nResolver = i18nResolver;
        this.tokenChangeService = tokenChangeService;
        this.formatService = formatService;
        this.globalConfigurationService = globalConfigurationService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {

        Map<String, Object> context = new HashMap<>();

        UserProfile user = userManager.getRemoteUser();
        // uKey is built into the mute cookie name below and is handed to the template as
        // "userKey".
        String uKey = FullPageInterceptProvider.getUserKey(userManager);

        List<NotificationCacheEntry> notifications;
        if (user == null)
        {
            // Anonymous user
            String sessionId = AnnouncerHelper.getAnonymousId(req, res);
            // With no anonymous id there is no list to read, so only the message page is rendered
            // and the method returns.
            if (sessionId == null)
            {
                // No session id, so we'll show the security breach page.
                context.put("message", "You are currently not logged in. Please log in order to confirm this announcement");
                render("/templates/security-breach.vm", context, res);

                return;
            }
            else
            {
                // Anonymous visitors always get the intercept list; the "type" parameter is not
                // consulted on this path.
                notifications = notificationService.getAllNotificationsForAnonymous(sessionId, "intercept").getEntries();
            }
        }
        else
        {
            // For signed-in users only type=login selects the login list; a missing or different
            // value selects the intercept list.
            if (req.getParameter("type") != null && req.getParameter("type").equals("login"))
            {
                notifications = notificationService.getAllNotificationsForUser(user, "login").getEntries();
            }
            else
            {
                notifications = notificationService.getAllNotificationsForUser(user, "intercept").getEntries();
            }
        }

        // Find the first notification that applies to the user and is not muted by a cookie
        boolean gotNotification = false;
        // The counter rises once per examined entry, so after the break it is the chosen entry's
        // index; if the third entry wins, it ends at 2.
        int notificationCounter = -1;
        if (!notifications.isEmpty())
        {
            Cookie[] cookies = req.getCookies();
            for (NotificationCacheEntry notification : notifications)
            {
                // An entry filtered by a group the user is not in leaves the flag unchanged, and
                // the flag is false there because the loop only continues while it is false. An
                // anonymous user never passes a filtered entry.
                if (notification.getFilterGroups() && isUserInGroups(user, notification))
                {
                    gotNotification = true;
                }
                else
                {
                    if (!notification.getFilterGroups())
                    {
                        gotNotification = true;
                    }
                }

                //cookie check
                if (cookies != null)
                {
                    for (Cookie cookie : cookies)
                    {
                        // The cookie name ties a mute to one notification and one user key, for
                        // example "com.norsabex.mute_12_<uKey>". Case is ignored.
                        if (cookie.getName().equalsIgnoreCase("com.norsabex.mute_" + notification.getID() + "_" + uKey))
                        {
                            // The value is "<id>#<epoch millis>". A matching cookie can only hide
                            // an entry the group check let through: it is shown only if the ids
                            // agree and that time has already passed. A value with no '#' or with a
                            // non-numeric part throws here.
                            gotNotification = gotNotification && Integer.parseInt(cookie.getValue().split("#")[0]) == notification.getID() && (Long.parseLong(cookie.getValue().split("#")[1]) <= System.currentTimeMillis());
                        }
                    }
                }

                // Counting happens before the break, so the winning entry is counted too.
                notificationCounter++;
                if (gotNotification)
                {
                    break;
                }
            }
        }
        // This covers an empty list as well as a list where every entry was filtered out or muted.
        if (!gotNotification)
        {
            logger.debug("No notifications found");
            redirectUser(req, res, context);
        }
        else
        {
            // The index is in range because the flag is only true after the loop broke on that
            // entry.
            NotificationCacheEntry thisNotification = notifications.get(notificationCounter);

            context.put("isRemindMeLaterEnabled", globalConfigurationService.getRemindMeLaterEnabled());
            context.put("remindMeLaterText", globalConfigurationService.getRemindMeLaterText());
            // Trimming and removing CR/LF keeps the text on one line, with no space inserted; "
            // Later\r\nplease " becomes "Laterplease".
            context.put("remindMeLaterExplainerText", globalConfigurationService.getRemindMeLaterExplainerText().trim().replaceAll("[\n\r]", ""));
            context.put("remindMeLaterTime", globalConfigurationService.getRemindMeLaterTime());
            context.put("userKey", uKey);

            // The template can call this servlet's public methods, such as format and getCSS,
            // through "helper".
            context.put("helper", this);
            // POST reads this value back as the "loadTime" parameter and subtracts it from its own
            // clock to get the dwell time.
            context.put("loadTime", System.currentTimeMillis());
            context.put("displayTypeHtml", DisplayTypeHolder.getIconHtml(thisNotification.getDisplayType()));
            context.put("context", req.getContextPath());
            context.put("notification", thisNotification);

            // The entry's html is replaced in place with the substituted, formatted text, so the
            // template reads formatted content from "notification".
            thisNotification.setHtml(formatService.formatThis(thisNotification.getFormat(), AnnouncerHelper.handleVars(licenseCounter, thisNotification.getHtml())));

            context.put("redirectURL", req.getParameter("redirectURL"));

            // A null or empty button text falls back to the localized acknowledge label.
            if (thisNotification.getButtonText() != null && !thisNotification.getButtonText().equals(""))
            {
                context.put("buttonText", thisNotification.getButtonText());
            }
            else
            {
                context.put("buttonText", i18nResolver.getText("norsabex.announcer.fullpage.acknowledge"));
            }

            context.put("isPreview", false);

            // The header is hidden only when the application type is exactly "CONFLUENCE".
            if ("CONFLUENCE".equals(licenseCounter.getApplicationType()))
            {
                context.put("displayHeader", false);
            }
            else
            {
                context.put("displayHeader", true);
            }


            context.put("isAdmin", AnnouncerHelper.isAdminUser(userManager));

            render("/templates/approval/full-page.vm", context, res);
        }

    }

    /**
     * Returns true on the first group in the comma-separated target that contains the user. Names
     * are not trimmed, so "a, b" checks " b". An anonymous user (null) is in no group.
     */
    public boolean isUserInGroups(UserProfile user, NotificationCacheEntry notification)
    {
        // Splitting an empty target gives one empty name, which is still passed to isUserInGroup.
        String[] groups = notification.getGroupTarget().split(",");
        boolean found = false;
        for (String group : groups)
        {
            if (user != null && userManager.isUserInGroup(user.getUserKey(), group))
            {
                found = true;
                break;
            }
        }
        return found;
    }


    /**
     * Template helper that maps a stored notification's display value to its CSS.
     */
    public String getCSS(Notification notification)
    {
        return DisplayTypeHolder.getCss(notification.getDisplay());
    }

    /**
     * Same mapping for a cached entry, which keeps the value under getDisplayType.
     */
    public String getCSS(NotificationCacheEntry notification)
    {
        return DisplayTypeHolder.getCss(notification.getDisplayType());
    }

    /**
     * Substitutes variables first and then applies the notification's format, the same steps used
     * on the chosen entry in doGet.
     */
    public String format(Notification notification)
    {
        return formatService.formatThis(notification.getFormat(), AnnouncerHelper.handleVars(licenseCounter, notification.getHtml()));
    }

    public String format(NotificationCacheEntry notification)
    {
        return formatService.formatThis(notification.getFormat(), AnnouncerHelper.handleVars(licenseCounter, notification.getHtml()));
    }


    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        // The id is parsed before anything else, so a missing or non-numeric id throws
        // NumberFormatException and nothing is recorded.
        int id = Integer.parseInt(req.getParameter("id"));
        long currTime = System.currentTimeMillis();
        // -1 stays as the dwell time when the form sends no loadTime.
        long dwellTime = -1L;
        String startTime = req.getParameter("loadTime");
        if (startTime != null)
        {
            dwellTime = (currTime - Long.parseLong(startTime));
        }
        logger.debug("Got ID: " + id);

        UserProfile user = userManager.getRemoteUser();
        logger.debug("User:" + user);

        String mute = req.getParameter("mute");
        // Only "acknowledged", in any case, records a confirmation; any other value skips straight
        // to re-rendering.
        if (mute.equalsIgnoreCase("acknowledged"))
        {

            if (user == null)
            {
                logger.debug("anonymous user");
                String sessionId = AnnouncerHelper.getAnonymousId(req, res);
                // Unlike doGet, an empty id is also treated as missing here.
                if (sessionId == null || sessionId.equals(""))
                {
                    // We'll show a security breach page.
                    Map<String, Object> context = new HashMap<>();
                    context.put("message", "Session not found.");
                    render("/templates/security-breach.vm", context, res);
                    return;
                }
                else
                {
                    notificationService.confirmNotificationForAnonymous(id, sessionId, dwellTime);
                }
            }
            else
            {
                logger.debug(" Real user: " + user);
                notificationService.confirmNotificationForUser(id, user, dwellTime);
            }

        }
        // GET runs again with the same request, so its list and cookie checks decide what is shown
        // next.
        doGet(req, res);
    }


    /**
     * An empty or null group means no targeting and counts as a match; otherwise the remote user's
     * key must be in the group, and no signed-in user means false.
     */
    public boolean isUserInGroup(String group)
    {
        logger.debug("Looking for " + group);
        if (group == null || group.isEmpty())
        {
            return true;// There is no group targetting being set so we're in.
        }
        UserKey userKey = userManager.getRemoteUserKey();
        if (userKey == null)
        {
            logger.debug("user not found - false");
            return false;
        }
        boolean retVal = this.userManager.isUserInGroup(userKey, group);

        logger.debug("Returning " + retVal);
        return retVal;
    }

    /**
     * Builds where the browser goes once no notice is pending, sets the token cookie and renders
     * the page that performs the redirect.
     */
    private void redirectUser(HttpServletRequest req, HttpServletResponse res, Map<String, Object> context) throws IOException
    {
        String encodedRedirectURL = "";
        String redirectURL = req.getParameter("redirectURL");

        // A target is kept only when it is non-empty, starts with "/" and does not start with
        // "/\"; anything else sends the browser to the context root.
        if (StringUtils.isNotEmpty(redirectURL) && redirectURL.startsWith("/") && !redirectURL.startsWith("/\\"))
        {
            // For example, "/browse/X-1" becomes "%2Fbrowse%2FX-1".
            encodedRedirectURL = URLEncoder.encode(redirectURL, StandardCharsets.UTF_8);
        }

        String redirectPath = req.getContextPath();

        if (!encodedRedirectURL.isEmpty())
        {
            // The kept target is encoded into a query parameter of the cookie-check servlet under
            // the same context path.
            redirectPath = redirectPath + "/plugins/servlet/norsabex/announcer/cookieCheck?redirectURL=" + encodedRedirectURL;
        }
        else
        {
            redirectPath = redirectPath + "/";
        }

        String uKey = "anon";
        UserProfile userProfile = userManager.getRemoteUser();
        if (userProfile != null)
        {
            // The cookie carries a SHA-256 hex digest of the username instead of the name itself,
            // or "anon" when no one is signed in.
            uKey = DigestUtils.sha256Hex(userProfile.getUsername());
        }

        String path = req.getContextPath();
        // 7 * 24 * 3600 is 604800 seconds, one week; an empty context path is scoped to "/" so the
        // cookie still applies.
        AnnouncerHelper.setCookie("wit-announce-token", tokenChangeService.getToken() + "-" + uKey, 7 * 24 * 3600, StringUtils.isEmpty(path) ? "/" : path, req, res);
        logger.debug("Redirecting to verification page");
        context.put("context", req.getContextPath());
        context.put("redirect", redirectPath);
        render("/templates/redirect-cookie.vm", context, res);
    }

    protected void render(String template, Map<String, Object> context, HttpServletResponse response) throws IOException
    {
        // The content type is set before the writer is taken, so it applies to the rendered page.
        response.setContentType("text/html");
        templateRenderer.render(template, context, response.getWriter());
    }
}
