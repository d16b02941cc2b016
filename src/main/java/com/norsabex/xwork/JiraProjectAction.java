/*
 * Backs a Jira project page listing notification counts for the project whose key arrives through
 * setProjectKey. The services are handed in through the constructor. doDefault checks whether the
 * current user may edit that project. Only if so does it fill a fresh context map with the count,
 * licence message, product type, context path, filter flag, key and token. Most view getters then
 * read from that map, so doDefault must run before them, since the map is null until it does.
 */
package com.norsabex.xwork;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.action.ProjectActionSupport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.norsabex.AnnouncerHelper;
import com.norsabex.ao.NotificationService;
import com.norsabex.general.support.SupportBarService;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.rest.dto.NotificationCount;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods(RequestMethod.GET)
public class JiraProjectAction extends ProjectActionSupport {
    private static final Logger logger = LoggerFactory.getLogger(JiraProjectAction.class);
    private final ProjectManager projectManager;
    private LicenseCounter licenseCounter;
    private PluginLicenseManager licenseStorageManager;
    private NotificationService notificationService;
    private final SupportBarService supportBarService;

    /**
     * Must be set before doDefault, because doDefault reads the key through getProjectKey.
     */
    public void setProjectKey(String key) {
        projectKey = key;
    }

    private String projectKey;


    public JiraProjectAction(ProjectManager projectManager, LicenseCounter licenseCounter, PluginLicenseManager licenseStorageManager, NotificationService notificationService, SupportBarService supportBarService) {
        this.projectManager = projectManager;
        this.licenseStorageManager = licenseStorageManager;
        this.licenseCounter = licenseCounter;
        this.notificationService = notificationService;
        this.supportBarService = supportBarService;
    }


    public String getProjectKey() {
        return projectKey;
    }

    public Project getProject() {
        // Looks the project up again from the stored key on every call.
        return projectManager.getProjectObjByKey(projectKey);
    }

    public String getSupportbarHtml() {
        PluginLicense license = licenseStorageManager.getLicense().getOrElse((PluginLicense) null);
        return AnnouncerHelper.getSupportBarHtml(supportBarService, licenseCounter.getApplicationType());
    }

    private Map<String, Object> context = null;

    public String doDefault() throws Exception {

        // A new map on each run, so entries from any earlier run are dropped.
        context = new HashMap<String, Object>();
        HttpServletRequest request = ExecutingHttpRequest.get();
        final String projectKey = getProjectKey();
        // Stored in the map as filterProject; getFilterProject does not read this entry and always
        // returns true.
        boolean filterProject = projectKey != null;
        boolean currentUserCanEdit = licenseCounter.currentUserCanEdit(projectKey);
        logger.debug(currentUserCanEdit + " they can edit?");
        // When the user cannot edit, the map stays empty and every map-backed getter returns null,
        // while the page still renders "input".
        if (currentUserCanEdit) {
            NotificationCount notificationCount = notificationService.getNotificationCount(projectKey);
            context.put("notificationCount", notificationCount);
            context.put("license", getCheckLicense());
            context.put("product", licenseCounter.getApplicationType());
            // The servlet context path of the current request, a path rather than an absolute URL.
            context.put("contextPath", request.getContextPath());
            context.put("filterProject", filterProject);
            context.put("projectKey", projectKey);
            // The token is issued against the current request and response. getNorsabexXsfrToken
            // asks licenseCounter again on each call rather than reading this entry.
            context.put("norsabexXsfrToken", licenseCounter.getXsrfToken(request, getHttpResponse()));

        }

        return "input";
    }


    public String getNorsabexXsfrToken() {
        // Issues a token from the action's own request and response each time it is called.
        return licenseCounter.getXsrfToken(getHttpRequest(), getHttpResponse());
    }

    public NotificationCount getNotificationCount() {
        // Casts the entry written in doDefault; it is null when the edit check failed.
        return (NotificationCount) context.get("notificationCount");
    }

    public String getProduct() {
        return (String) context.get("product");
    }

    public String getLicense() {
        return (String) context.get("license");
    }

    public String getContextPath() {
        return (String) context.get("contextPath");
    }

    public boolean getFilterProject() {
        return true;
    }


    /**
     * Returns NULL if the License is valid, and an error message if it is not
     */
    public String getCheckLicense() {
        String retMsg = null;
        if (licenseStorageManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = licenseStorageManager.getLicense().get();
            if (pluginLicense.getError().isDefined()) {
                // Picks the expiry message only for EXPIRED; any other error is reported by its
                // enum name after the generic text.
                retMsg = pluginLicense.getError().get().name().equals(LicenseError.EXPIRED.name()) ? "The evaluation license has expired. Please contact your System administrator" : "An error occurred while validating your license for this plugin: " + pluginLicense.getError().get().name();
            }
        } else
            retMsg = "Plugin is not licensed. In order to evaluate this plugin you need to create an evaluation license";

        return retMsg;
    }
}
