/*
 * Renders the announcement banner in the top navigation of each Jira page. getHtml first finds the
 * current project key, either from the request or from the servlet path. It then builds a per-user
 * cookie value from the service token and a hashed user key. If the browser's banner cookie
 * already matches that value, it returns nothing. Otherwise it reads the notifications that other
 * code stored as a request attribute and renders either a cookie-setting fragment or the banner
 * template, passing this object in as a helper. init must be called with the descriptor before
 * getHtml.
 */
package com.norsabex.panels;

import com.atlassian.jira.plugin.navigation.PluggableTopNavigation;
import com.atlassian.jira.plugin.navigation.TopNavigationModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.norsabex.AnnouncerHelper;
import com.norsabex.DisplayTypeHolder;
import com.norsabex.cache.NotificationCacheEntry;
import com.norsabex.cache.NotificationCacheList;
import com.norsabex.format.FormatService;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.services.GlobalConfigurationService;
import com.norsabex.services.TokenChangeService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraBanner implements PluggableTopNavigation
{

    /**
     * Set by init and read on every getHtml call through getTopNavigationContext; it stays null
     * until init runs.
     */
    private TopNavigationModuleDescriptor descriptor;
    private final UserManager userManager;
    private final TemplateRenderer templateRenderer;
    private final LicenseCounter licenseCounter;
    private final TokenChangeService tokenChangeService;
    private final FormatService formatService;
    private final GlobalConfigurationService globalConfigurationService;
    private static final Logger logger = LoggerFactory.getLogger(JiraBanner.class);

    public JiraBanner(UserManager userManager, TemplateRenderer templateRenderer,
                      LicenseCounter licenseCounter, PluginSettingsFactory pluginSettingsFactory,
                      TokenChangeService tokenChangeService, FormatService formatService,
                      GlobalConfigurationService globalConfigurationService)
    {
        this.userManager = userManager;
        this.templateRenderer = templateRenderer;
        this.licenseCounter = licenseCounter;

        this.tokenChangeService = tokenChangeService;
        this.formatService = formatService;
        this.globalConfigurationService = globalConfigurationService;
    }

    /**
     * Builds on the descriptor's default context, so it fails if init has not been called yet.
     */
    private Map<String, Object> getTopNavigationContext(HttpServletRequest request)
    {
        // Get the default context
        Map<String, Object> params = descriptor.getTopNavigationContext(request, null);
        // Expose the current user and the project-aware helper under shorter keys.
        params.put("user", params.get("currentUser"));
        params.put("helper", params.get("jiraHelperWithProject"));
        return params;
    }

    public void init(TopNavigationModuleDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    /**
     * Called from the banner template. Variables in the notification's HTML are first substituted
     * through AnnouncerHelper.handleVars with the license counter, and the result then goes
     * through the format service using the notification's own format.
     */
    public String format(NotificationCacheEntry notification)
    {
        return formatService.formatThis(notification.getFormat(), AnnouncerHelper.handleVars(licenseCounter, notification.getHtml()));
    }

    public String getBannerType(NotificationCacheEntry notificationCacheEntry)
    {
        return DisplayTypeHolder.getBannerType(notificationCacheEntry.getDisplayType());
    }

    @SuppressWarnings("unchecked")
    public String getHtml(HttpServletRequest request)
    {
        Map<String, Object> context = getTopNavigationContext(request);
        // The literal string "null" marks a missing key, so both it and a real null trigger the
        // path-based lookup below.
        String currentKey = "null";
        if(request.getParameter("projectKey") != null) {
            currentKey = request.getParameter("projectKey");
        }
        try {
            // Falls back to the servlet path. For example, "/projects/ABC/summary" becomes
            // "ABC/summary" and splits on "/" to "ABC", and "/browse/ABC-123" becomes "ABC-123"
            // and splits on "-" to "ABC". Any other path keeps "null".
            if (currentKey == null || "null".equals(currentKey)) {
                String subPath = request.getServletPath();
                if (StringUtils.isNotBlank(subPath)) {
                    if (subPath.startsWith("/projects/")) {
                        subPath = subPath.replace("/projects/", "");
                        currentKey = extractProjectKey(subPath, "/");
                    } else if (subPath.startsWith("/browse/")) {
                        subPath = subPath.replace("/browse/", "");
                        currentKey = extractProjectKey(subPath, "-");
                    }
                }
            }
        }
        catch(Exception e){
            logger.info("ANNOUNCER-09122022 : Could not derive the current project ",e);
        }
        UserProfile user = userManager.getRemoteUser();
        String currentToken = tokenChangeService.getToken();
        //Anonymous users all share the same fixed key.
        String uKey = "anon";
        if (user != null) {
            // Logged-in users are keyed by the SHA-256 hex of their user key, so the raw key never
            // appears in the cookie value.
            uKey = DigestUtils.sha256Hex(user.getUserKey().getStringValue());
        }
        context.put("user", uKey);
        // The cookie holds "<token>-<userKey>". For token "t1" and an anonymous visitor the
        // expected value is "t1-anon". A match, or a null token, returns an empty banner, and a
        // new token makes old cookies stop matching.
        String value = getCookieValue("wit-announce-bnr", request);
        if (value != null) {
                logger.debug("Looking for " + value);
                logger.debug(" Found " + currentToken + "-" + uKey);
                if (currentToken == null || value.equals(currentToken + "-" + uKey))
                {
                    return "";
                }
        }
        // A missing request attribute is treated the same as an empty notification list.
        Object announcerNotifications = request.getAttribute("Announcer_Notifications");
        List<NotificationCacheEntry> notifications = null;
        if (announcerNotifications != null) {
            NotificationCacheList allNotifications = (NotificationCacheList) announcerNotifications;
            notifications = allNotifications.getEntries();
        }
        //No notifications. Set a cookie so we don't need to check again.
        if (CollectionUtils.isEmpty(notifications)){
            // The cookie value has the same token-user form checked above, so later requests
            // return early until the token changes.
            Map<String, Object> cookieContext = new HashMap<>();
            cookieContext.put("cookieVal", currentToken + "-" + uKey);
            return render("templates/cookie-set.vm", cookieContext);
        }
        context.put("notifications", notifications);

        context.put("loadTime", System.currentTimeMillis());
        // The template receives the project-aware helper twice, under the keys helper and action.
        context.put("action", context.get("helper"));
        context.put("isRest", false);
        // Exposes a literal dollar sign to the Velocity template under the key D.
        context.put("D", "$");
        context.put("config", globalConfigurationService.getGlobalConfiguration());
        // Line breaks are removed from the explainer text so it stays on a single line in the
        // rendered output.
        context.put("remindMeLaterExplainerText",globalConfigurationService.getRemindMeLaterExplainerText().trim().replaceAll("[\n\r]",""));

        // Lets the template call format, getBannerType, getCurrentKey, displayNotification and
        // getDialogHeight while rendering.
        context.put("norsabexHelper", this);
        context.put("currentKey", currentKey);
        context.put("product", licenseCounter.getApplicationType());
        // ignoreThis is true when the URI contains the admin servlet path, the upm servlet path or
        // the portfolio plan view page, and false on every other page.
        if (request.getRequestURI().contains("/plugins/servlet/norsabex/admin")
                || request.getRequestURI().contains("/plugins/servlet/upm")) {
            context.put("ignoreThis", true);
        } else {
            if (request.getRequestURI().contains("/secure/PortfolioPlanView.jspa")) {
                context.put("ignoreThis", true);
            } else {
                context.put("ignoreThis", false);
            }
        }
        return render("templates/banner-notifications.vm", context);
    }

    /**
     * Returns the text before the first delimiter, or the whole string if the delimiter does not
     * occur, and returns null for blank input. String.split reads the delimiter as a regex, and
     * neither "/" nor "-" is special there.
     */
    private String extractProjectKey(String subPath, String delimiter) {
        String projectKey = null;
        if (StringUtils.isNotBlank(subPath)) {
            String[] projectPath = subPath.split(delimiter);
            if (projectPath.length > 0) {
                return projectPath[0];
            }
        }
        return projectKey;
    }

    //This is called from the velocity template
    public String getCurrentKey(Object helperObj,String requestURI)
    {
        logger.debug("requestURI:" + requestURI);
        JiraHelper jiraHelper = (JiraHelper) helperObj;
        // helperObj must be a JiraHelper or the cast throws. The key is dropped on "/" and on URIs
        // containing MyJiraHome.jspa or Dashboard.jspa, so those pages behave as if no project is
        // selected.
        if (jiraHelper != null && jiraHelper.getProject() != null) {
            String projectKey = jiraHelper.getProject().getKey();
            if (requestURI.equals("/") || requestURI.contains("MyJiraHome.jspa") || requestURI.contains("Dashboard.jspa")) {
                projectKey = null;
            }
            return projectKey;
        }
        return null;
    }


    /**
     * The decision on project filtering is delegated to the license counter.
     */
    public boolean displayNotification(NotificationCacheEntry notification, String projectKey)
    {
        return licenseCounter.displayNotification(notification,projectKey);
    }

    /**
     * Returns the configured height, defaulting to "500" when it is null or empty; a
     * whitespace-only value is returned unchanged.
     */
    public String getDialogHeight()
    {
        String value = globalConfigurationService.getDialogHeight();
        if (value == null)
        {
            return "500";
        }
        if (value.equals(""))
        {
            return "500";
        }
        return value;
    }

    /**
     * Loads the template through the class loader with the platform default charset and renders it
     * as a fragment. An IOException is printed and yields an empty string, so the page shows no
     * banner.
     */
    protected String render(String template, Map<String, Object> context)
    {
        final String fragmentSource;
        try (InputStream templateStream = this.getClass().getClassLoader().getResourceAsStream(template))
        {
            fragmentSource = IOUtils.toString(
                    templateStream,
                    Charset.defaultCharset());
            return templateRenderer.renderFragment(fragmentSource, context);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the value of the first cookie with the given name, or an empty string when there are
     * no cookies or none matches; it never returns null.
     */
    private String getCookieValue(String name, HttpServletRequest request) {
        //No cookies at all: treat the value as empty.
        if (request.getCookies() == null){
            return "";
        }
        for (final Cookie c : request.getCookies()) {
            if (c.getName().equals(name))
            {
                return c.getValue();
            }
        }
        return "";
    }

}
