/*
 * Serves the announcer's global configuration page to administrators. doGet loads the stored
 * GlobalConfiguration. For an admin, it builds a context with the license message, configuration,
 * product type, support bar HTML and an XSRF token, then renders the configuration template;
 * everyone else gets the security page. The servlet passes itself as helper so the template can
 * call getNumUsers and getCheckLicense.
 */
package com.norsabex.servlets;

import com.atlassian.plugins.rest.common.security.LicensedOnly;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.norsabex.AnnouncerHelper;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import com.norsabex.general.support.SupportBarService;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.rest.entities.GlobalConfiguration;
import com.norsabex.services.GlobalConfigurationService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LicensedOnly
public class GlobalConfigurationServlet extends HttpServlet {
    private static Logger logger = LoggerFactory.getLogger(GlobalConfigurationServlet.class);
    private final SupportBarService supportBarService;
    private final LicenseCounter licenseCounter;
    private final TemplateRenderer templateRenderer;
    private final UserManager userManager;
    private final NotificationService notificationService;
    /**
     * Plugin license source read by getCheckLicense.
     */
    private final PluginLicenseManager licenseStorageManager;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final WebSudoManager webSudoManager;
    private final GlobalConfigurationService globalConfigurationService;

    public GlobalConfigurationServlet(TemplateRenderer templateRenderer,
                                      UserManager userManager,
                                      NotificationService notificationService,
                                      PluginLicenseManager licenseStorageManager,
                                      LicenseCounter licenseCounter,
                                      PluginSettingsFactory pluginSettingsFactory,
                                      WebSudoManager webSudoManager,
                                      SupportBarService supportBarService,
                                      GlobalConfigurationService globalConfigurationService) {
        this.templateRenderer = templateRenderer;
        this.userManager = userManager;
        this.notificationService = notificationService;
        this.licenseStorageManager = licenseStorageManager;
        this.licenseCounter = licenseCounter;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.webSudoManager = webSudoManager;
        this.supportBarService = supportBarService;
        this.globalConfigurationService = globalConfigurationService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        UserProfile user = userManager.getRemoteUser();
        // Loaded on every request, before the admin check.
        GlobalConfiguration config = globalConfigurationService.getGlobalConfiguration();
        // Anonymous callers and signed-in non-admins both fall to the else branch.
        if (user != null && AnnouncerHelper.isAdminUser(userManager)) {

            Map<String, Object> context = new HashMap<String, Object>();
            // Null when a license exists and reports no error; otherwise a message string.
            context.put("license", getCheckLicense());
            context.put("config", config);
            context.put("product", licenseCounter.getApplicationType());
            context.put("supportbarHtml", AnnouncerHelper.getSupportBarHtml(supportBarService, licenseCounter.getApplicationType()));
            context.put("norsabexXsfrToken", licenseCounter.getXsrfToken(req, res));
            context.put("helper", this);

            res.setContentType("text/html");
            render("/templates/global-configuration.vm", context, res);
        } else {
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("message", "The user that you're currently logged in as is not an administrator. This page is limited to administrator access.");
            res.setContentType("text/html");
            render("/templates/security-breach.vm", context, res);
        }
    }

    protected void render(String template, Map<String, Object> context, HttpServletResponse response) throws IOException {
        templateRenderer.render(template, context, response.getWriter());
    }

    /**
     * Counts the users a notification reaches. A null notification, one without group filtering,
     * or one with an empty group gives the total user count. With filtering on and group "dev", it
     * returns the member count of "dev".
     */
    public int getNumUsers(Notification notification) {
        if(notification == null) {
            return licenseCounter.getNumberOfUsers();
        }
        String groupName = notification.getGroupTarget();
        // A stored group name is ignored unless group filtering is switched on.
        if(!notification.getFilterGroups()) {
            groupName = null;
        }
        logger.debug("Looking up " + groupName);

        if (groupName == null || groupName.isEmpty()) {
            return licenseCounter.getNumberOfUsers();
        }

        return licenseCounter.getNumUsersInGroup(groupName);
    }

    /**
     * Returns a message for the template when the license is missing or in error, and null when a
     * license is present with no error. An error named EXPIRED gets the evaluation-expired text,
     * and any other error's name is appended to the generic message.
     */
    public String getCheckLicense() {
        // get() is only reached after isDefined has confirmed a license is stored.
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
