/*
 * Renders the notification admin page, either globally or scoped to the project named by the
 * project parameter. Unscoped requests, and scoped ones while project administration is off in
 * plugin settings, first require a WebSudo session. Admins, or users who can edit the project when
 * the feature is on, get a context rendered into the admin wrapper. It holds notification counts,
 * the IDs of notifications linked to status page incidents, license status, an XSRF token and
 * support bar HTML. Others see the security page.
 */
package com.norsabex.servlets;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.common.collect.Lists;
import com.norsabex.AnnouncerHelper;
import com.norsabex.ao.NotificationService;
import com.norsabex.ao.statuspage.Incident;
import com.norsabex.general.support.SupportBarService;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.rest.dto.NotificationCount;
import com.norsabex.services.statuspage.StatusPageService;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin page for managing notifications
 */
public class NotificationAdminServlet extends HttpServlet {
    private static Logger logger = LoggerFactory.getLogger(NotificationAdminServlet.class);
    private final SupportBarService supportBarService;
    private final LicenseCounter licenseCounter;
    private final TemplateRenderer templateRenderer;
    private final UserManager userManager;
    private final NotificationService notificationService;
    private final PluginLicenseManager licenseStorageManager;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final WebSudoManager webSudoManager;
    /**
     * Source of the status page incidents whose notification IDs are listed on the page.
     */
    private final StatusPageService statusPageService;

    public NotificationAdminServlet(TemplateRenderer templateRenderer,
                                    UserManager userManager,
                                    NotificationService notificationService,
                                    PluginLicenseManager licenseStorageManager,
                                    LicenseCounter licenseCounter,
                                    PluginSettingsFactory pluginSettingsFactory,
                                    WebSudoManager webSudoManager,
                                    SupportBarService supportBarService,
                                    StatusPageService statusPageService) {
        this.templateRenderer = templateRenderer;
        this.userManager = userManager;
        this.notificationService = notificationService;
        this.licenseStorageManager = licenseStorageManager;
        this.licenseCounter = licenseCounter;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.webSudoManager = webSudoManager;
        this.supportBarService = supportBarService;
        this.statusPageService = statusPageService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        List<Integer> notificationIds = Lists.newArrayList();
        UserProfile user = userManager.getRemoteUser();
        String projectKey = req.getParameter("project");
        // Presence of the parameter alone switches to project mode, even when its value is empty.
        boolean filterProject = projectKey != null;
        // The global setting is a string; a missing value counts as "false", and lowercasing lets
        // "TRUE" enable the feature.
        String enabledProjectConfig = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.projects");
        if (enabledProjectConfig == null) {
            enabledProjectConfig = "false";
        }
        enabledProjectConfig = enabledProjectConfig.toLowerCase();

        // Only a project-scoped request with the feature enabled skips WebSudo; for example
        // ?project=ABC with the setting "true" goes straight to the access check.
        if (!filterProject || !enabledProjectConfig.equals("true")) {
            try {
                // A WebSudoSessionException means no elevated session exists yet, so
                // enforceWebSudoProtection takes over the response and doGet returns without
                // rendering.
                webSudoManager.willExecuteWebSudoRequest(req);
            } catch (WebSudoSessionException wes) {
                webSudoManager.enforceWebSudoProtection(req, res);
                return;
            }
        }

        // Project editors pass only when the feature is on; with it off, only admins get the page.
        if (user != null && (AnnouncerHelper.isAdminUser(userManager) || (licenseCounter.currentUserCanEdit(projectKey) && enabledProjectConfig.equals("true")))) {
            // Counts cover only the project in project mode, and all notifications otherwise.
            NotificationCount notificationCount = notificationService.getNotificationCount(filterProject ? projectKey : null);
            Incident[] incidents = statusPageService.getAllIncidents();
            // Each incident contributes the ID of its linked notification in array order, so
            // incidents tied to notifications 4 and 9 give [4, 9]. A notification shared by two
            // incidents appears twice.
            notificationIds = Arrays.asList(incidents).stream().map(e-> e.getNotification().getID()).collect(Collectors.toList());
            PluginLicense license = licenseStorageManager.getLicense().getOrElse((PluginLicense) null);
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("license", getCheckLicense());
            context.put("product", licenseCounter.getApplicationType());
            context.put("contextPath", req.getContextPath());
            context.put("filterProject", filterProject);
            context.put("projectKey", projectKey);
            context.put("supportbarHtml", AnnouncerHelper.getSupportBarHtml(supportBarService, licenseCounter.getApplicationType()));
            context.put("norsabexXsfrToken", licenseCounter.getXsrfToken(req, res));
            context.put("notificationIds", notificationIds);
            context.put("notificationCount", notificationCount);
            res.setContentType("text/html");
            render("/templates/admin-wrapper.vm", context, res);
        } else {
            Map<String, Object> context = new HashMap<String, Object>();
            // The message speaks of administrators even when a project editor is refused.
            context.put("message", "The user that you're currently logged in as is not an administrator. This page is limited to administrator access.");
            res.setContentType("text/html");
            render("/templates/security-breach.vm", context, res);
        }
    }

    protected void render(String template, Map<String, Object> context, HttpServletResponse response) throws IOException {
        templateRenderer.render(template, context, response.getWriter());
    }

    /**
     * Same license rule as the configuration page: null for a present license without error, the
     * expiry text for EXPIRED, the error name for other errors, and an evaluation prompt when no
     * license is stored.
     */
    public String getCheckLicense() {
        if (licenseStorageManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = licenseStorageManager.getLicense().get();
            if (pluginLicense.getError().isDefined()) {
                if (pluginLicense.getError().get().name().equals("EXPIRED")) {
                    return "The evaluation license has expired. Please contact your System administrator";
                } else {
                    return "An error occurred while validating your license for this plugin: " + pluginLicense.getError().get().name();
                }
            }
        } else {
            return "Plugin is not licensed. In order to evaluate this plugin you need to create an evaluation license";
        }
        return null;
    }
}
