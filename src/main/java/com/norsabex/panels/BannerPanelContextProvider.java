/*
 * Builds the template context for the announcement banner and also serves as a helper object that
 * the template calls back into. getContextMap compares the "wit-announce-bnr" cookie with the
 * current token joined to a hashed user key. When they differ, it exposes the notifications that
 * FullPageInterceptProvider stored earlier in the same request under "Announcer_Notifications". It
 * then adds the project key, the global configuration, this helper and a flag for pages where the
 * banner is ignored. The template then runs displayNotification, format and the group checks for
 * each notification.
 */
package com.norsabex.panels;

import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.web.context.HttpContext;
import com.norsabex.AnnouncerHelper;
import com.norsabex.DisplayTypeHolder;
import com.norsabex.ao.NotificationService;
import com.norsabex.cache.NotificationCacheEntry;
import com.norsabex.cache.NotificationCacheList;
import com.norsabex.format.FormatService;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.services.GlobalConfigurationService;
import com.norsabex.services.TokenChangeService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logic behind the display of the view.
 */
public class BannerPanelContextProvider implements ContextProvider
{
    /**
     * Methods below are called from the template through the "norsabexHelper" entry, so their
     * signatures are part of the template contract.
     */
    static final private Logger logger = LoggerFactory.getLogger(BannerPanelContextProvider.class);
    private final UserManager userManager;
    private final NotificationService notificationService;
    /**
     * Request-scoped access, used here for cookies, request attributes and the request URI.
     */
    private final HttpContext httpContext;
    private final LicenseCounter licenseCounter;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final TokenChangeService tokenChangeService;
    private final FormatService formatService;

    private final GlobalConfigurationService globalConfigurationService;

    public BannerPanelContextProvider(NotificationService notificationService, UserManager userManager, HttpContext httpContext,
                                      LicenseCounter licenseCounter, PluginSettingsFactory pluginSettingsFactory, TokenChangeService tokenChangeService,
                                      FormatService formatService, GlobalConfigurationService globalConfigurationService)
    {
        this.notificationService = notificationService;
        this.userManager = userManager;
        this.httpContext = httpContext;
        this.licenseCounter = licenseCounter;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.tokenChangeService = tokenChangeService;
        this.formatService = formatService;
        this.globalConfigurationService = globalConfigurationService;
    }

    @Override
    public void init(Map<String, String> params)
    {
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> context)
    {
        // The profile only decides whether uKey is hashed from the real user key or left as
        // "anon"; a null profile means an anonymous visitor.
        final UserProfile user = userManager.getRemoteUser();
        List<NotificationCacheEntry> notifications = Collections.emptyList();
        // getCookieValue returns an empty string, not null, when the cookie is absent.
        String value = getCookieValue("wit-announce-bnr", httpContext.getRequest());
        if (value != null)
        {
            // The expected cookie value has the form "<token>-<uKey>". For example, token "t1"
            // with an anonymous visitor gives "t1-anon".
            String currentToken = tokenChangeService.getToken();
            logger.debug(currentToken);
            String uKey = "anon";
            if (user != null)
                uKey = DigestUtils.sha256Hex(userManager.getRemoteUserKey().getStringValue());
            logger.debug("Looking for " + value);
            logger.debug(" Found " + currentToken + "-" + uKey);
            if (currentToken != null)
                if (!value.equals(currentToken + "-" + uKey))
                {
                    // FullPageInterceptProvider.getContextMap sets this attribute when it loads
                    // the user's notifications. If it is absent, the list stays empty.
                    Object announcerNotifications = httpContext.getRequest().getAttribute("Announcer_Notifications");
                    if (announcerNotifications != null)
                    {
                        NotificationCacheList allNotifications = (NotificationCacheList) announcerNotifications;
                        notifications = allNotifications.getEntries();
                    }
                    if (notifications.size() < 0)
                    {
                        Map<String, Object> cookieContext = new WeakHashMap<String, Object>();
                        cookieContext.put("cookieVal", currentToken + "-" + uKey);
                    }
                    context.put("notifications", notifications);
                }
            // The hashed key or "anon" is added whenever the cookie branch runs, even when there
            // is no current token.
            context.put("user", uKey);
        }
        String key = null;
        // Confluence derives the project key from the "action" context entry, while Stash and
        // Bitbucket derive it from "request". Any other application type leaves the key null.
        if ("CONFLUENCE".equals(licenseCounter.getApplicationType()))
        {
            key = getCurrentKey(context.get("action"));
        }
        else if (licenseCounter.getApplicationType().equals("STASH")
                || licenseCounter.getApplicationType().equals("BITBUCKET")
        )
        {
            key = getCurrentKey(context.get("request"));
            logger.debug("KEY: " + key);
        }
        // Exposes a literal dollar sign under "D".
        context.put("D", "$");
        context.put("currentKey", key);
        // Registers this instance as "norsabexHelper", so the public methods below can be called
        // from the template.
        context.put("norsabexHelper", this);
        context.put("config", globalConfigurationService.getGlobalConfiguration());
        // The explainer text is trimmed and stripped of CR and LF characters so that it renders as
        // a single line.
        context.put("remindMeLaterExplainerText", globalConfigurationService.getRemindMeLaterExplainerText().trim().replaceAll("[\n\r]", ""));
        context.put("isRest",false);
        // Render time in epoch milliseconds.
        context.put("loadTime", System.currentTimeMillis());
        String requestURI = httpContext.getRequest().getRequestURI();
        // Pages on which the banner is flagged as ignored.
        Set<String> ignorePaths = new HashSet<>(Arrays.asList(
                "/plugins/servlet/norsabex/admin",
                "/plugins/servlet/upm",
                "/secure/PortfolioPlanView.jspa",
                "/resumedraft.action",
                "/editpage.action"
        ));
        logger.info("Checking request URI: " + requestURI);
        // This is a substring test, so a URI with a context path prefix or query still matches.
        // For example, "/ctx/editpage.action" contains "/editpage.action".
        boolean ignore = ignorePaths.stream().anyMatch(requestURI::contains);
        context.put("ignoreThis", ignore); // Set the flag in the context
        return context;
    }


    public String getBannerType(NotificationCacheEntry notificationCacheEntry)
    {
        // Converts the notification's display type to a banner type through DisplayTypeHolder.
        return DisplayTypeHolder.getBannerType(notificationCacheEntry.getDisplayType());
    }

    public String format(NotificationCacheEntry notification)
    {
        // handleVars first substitutes variables in the HTML, and the result is then formatted
        // according to the notification's format.
        return formatService.formatThis(notification.getFormat(), AnnouncerHelper.handleVars(licenseCounter, notification.getHtml()));
    }

    public String getDialogHeight()
    {
        // Reads a global plugin setting. Both a null and an empty value fall back to "500".
        String value = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.dialog.height");
        if (value == null) return "500";
        if (value.equals("")) return "500";
        return value;
    }

    public boolean isUserInGroup(final String group)
    {
        // A null or empty group, or an anonymous user, yields false.
        if (group != null && !group.isEmpty())
        {
            final UserKey userKey = userManager.getRemoteUserKey();
            if (userKey == null) return false;
            return userManager.isUserInGroup(userKey, group);
        } else
            return false;
    }

    @SuppressWarnings("java:S5804")
    public boolean isUserInGroups(NotificationCacheEntry notification)
    {
        // Splits on commas without trimming and stops at the first group the user belongs to. For
        // example, "devs,admins" checks "devs" and then "admins".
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
        return found;
    }

    public String getCurrentKey(final Object source)
    {
        // A null source returns null without consulting licenseCounter.
        if (source == null) return null;
        return licenseCounter.getProjectKey(source);
    }


    /**
     * User targeting overrides every other filter. Otherwise project and category matches are
     * combined with OR, and the group match is combined with AND. A notification with no filters
     * is always shown.
     */
    @SuppressWarnings("java:S134")
    public boolean displayNotification(NotificationCacheEntry notification, String projectKey)
    {
        boolean isDisplayProject = true;
        boolean isDisplayCategory = true;
        boolean isDisplayGroup = true;
        boolean isFilterProject = false;
        boolean isFilterCategory = false;
        boolean isFilterGroup = false;
        final UserProfile user = userManager.getRemoteUser();
        if (notification.getFilterUser())
        {
            boolean isUserTargeted = AnnouncerHelper.isUserInTargetList(user, notification.getTargetUser());
            if (isUserTargeted)
                logger.debug("User: " + user.getUsername() + " is targeted for the announcement " + notification.getTitle());
            else
                logger.debug("User: " + (user != null ? user.getUsername() : "anonymous") + " is not targeted for the announcement " + notification.getTitle());
            // A user-targeted notification returns here, so the new-user, project, category and
            // group filters are never evaluated for it.
            return isUserTargeted;
        }
        // Notifications flagged for new users are hidden from users whom licenseCounter does not
        // count as new.
        if (notification.isNewUser && !licenseCounter.isNewUser(userManager.getRemoteUser()))
            return false;
        if (notification.getFilterProject())
        {
            isFilterProject = true;
            // A project filter with no current project key hides the notification at once.
            if (projectKey == null)
            {
                logger.debug("Returning project key false");
                return false;
            }
            if (notification.getTargetProject() != null)
            {
                // Targets are stored as a colon-delimited list. For example, ":ABC:DEF:" matches
                // key "DEF" but not "DE".
                if (!notification.getTargetProject().contains(":" + projectKey + ":"))
                    isDisplayProject = false;
            }
            else
                isDisplayProject = false;
        } //filterprojects
        if (notification.getFilterProjectCategory())
        {
            isFilterCategory = true;
            if (projectKey == null)
            {
                logger.debug("Returning project key false");
                return false;
            }
            // When no target categories are set, isDisplayCategory stays true.
            if (notification.getTargetProjectCategories() != null)
            {
                String[] categories = notification.getTargetProjectCategories().split(",");
                if (!licenseCounter.isProjInCategory(categories, projectKey))
                    isDisplayCategory = false;
            }
        } //filtercategories
        // This line only logs, but it still performs a group lookup.
        logger.debug("Returning user is in group open: " + isUserInGroup(notification.getGroupTarget()));
        if (notification.getFilterGroups())
        {
            isFilterGroup = true;
            isDisplayGroup = isUserInGroups(notification);
        } //filtergroups
        // For example, with project and category filters where the project fails, the category
        // matches and the group matches, the result is (true || false) && true = true.
        if (isFilterProject && isFilterCategory)
        {
            if (isFilterGroup)
                return (isDisplayCategory || isDisplayProject) && isDisplayGroup;
            else
                return isDisplayCategory || isDisplayProject;
        }
        else if (isFilterCategory)
        {
            if (isFilterGroup)
                return isDisplayCategory && isDisplayGroup;
            else
                return isDisplayCategory;
        }
        else if (isFilterProject)
        {
            if (isFilterGroup)
                return isDisplayProject && isDisplayGroup;
            else
                return isDisplayProject;
        }
        else if (isFilterGroup)
            return isDisplayGroup;
        else
            return true;
    }

    /**
     * Matches the name exactly and case-sensitively, and returns the first matching cookie's
     * value. It returns an empty string when there are no cookies or no match.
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


}
