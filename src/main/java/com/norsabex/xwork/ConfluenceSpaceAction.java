/*
 * Serves a Confluence space-admin page that shows notification counts for the current space.
 * Dependencies arrive through setters. execute, allowed only for GET, checks whether the current
 * user may edit the space. Only then does it store the space key and load that space's
 * notification count into the public fields that the view's getters read. The other getters work
 * out the licence message, product type, token and support bar markup anew on each call.
 */
package com.norsabex.xwork;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAdminAction;
import com.atlassian.confluence.web.context.HttpContext;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.norsabex.AnnouncerHelper;
import com.norsabex.ao.NotificationService;
import com.norsabex.general.support.SupportBarService;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.rest.dto.NotificationCount;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceSpaceAction extends AbstractSpaceAdminAction {

    private final Logger logger = LoggerFactory.getLogger(ConfluenceSpaceAction.class);


    private LicenseCounter licenseCounter;
    private PluginLicenseManager licenseStorageManager;
    private NotificationService notificationService;
    private HttpContext httpContext;
    private SupportBarService supportBarService;

    public void setSupportBarService(SupportBarService supportBarService) {
        this.supportBarService = supportBarService;
    }

    public void setHttpContext(HttpContext httpContext) {
        this.httpContext = httpContext;
    }

    public void setLicenseCounter(LicenseCounter licenseCounter) {
        this.licenseCounter = licenseCounter;
    }

    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    public void setPluginLicenseManager(PluginLicenseManager licenseStorageManager) {
        this.licenseStorageManager = licenseStorageManager;
    }

    @PermittedMethods(HttpMethod.GET)
    public String execute() throws Exception {
        // The space key is passed as the project key to both the licence counter and the
        // notification service.
        final String projectKey = getSpaceKey();
        logger.debug(licenseCounter.currentUserCanEdit(projectKey) + " they can edit?");
        // When the user cannot edit, projectKey stays empty and notificationCount stays null, yet
        // the same "input" result is returned, so the view must handle both defaults.
        if (licenseCounter.currentUserCanEdit(projectKey)) {
            this.projectKey = projectKey;
            notificationCount = notificationService.getNotificationCount(projectKey);
        }
        return "input";
    }

    public NotificationCount getNotificationCount() {
        return notificationCount;
    }


    public String getProjectKey() {
        return projectKey;
    }

    public boolean getFilterProject() { return true; }

    public String getLicense() {
        return getCheckLicense();
    }

    public String getProduct() {
        return licenseCounter.getApplicationType();
    }

    public String getNorsabexXsfrToken() {
        // Asks for a token from the live request and response on every call instead of caching
        // one.
        return licenseCounter.getXsrfToken(httpContext.getRequest(), httpContext.getResponse());
    }

    public String getContextPath() {
        // Returns the configured base URL of the site, not the servlet context path.
        return this.getGlobalSettings().getBaseUrl();
    }

    /**
     * These defaults reach the view whenever execute does not pass the edit check.
     */
    public String projectKey = "";
    public NotificationCount notificationCount = null;

    public String getSupportbarHtml() {
        return AnnouncerHelper.getSupportBarHtml(supportBarService, licenseCounter.getApplicationType());
    }

    public String getCheckLicense() {
        String retMsg = null;
        // No licence gives the message asking for an evaluation licence, and a licence with no
        // error leaves retMsg null. An EXPIRED error gives the expiry message, and any other error
        // has its enum name appended to the generic validation message.
        if (licenseStorageManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = licenseStorageManager.getLicense().get();
            if (pluginLicense.getError().isDefined()) {
                retMsg = pluginLicense.getError().get().name().equals(LicenseError.EXPIRED.name()) ? "The evaluation license has expired. Please contact your System administrator" : "An error occurred while validating your license for this plugin: " + pluginLicense.getError().get().name();
            }
        } else
            retMsg = "Plugin is not licensed. In order to evaluate this plugin you need to create an evaluation license";

        return retMsg;
    }

}
