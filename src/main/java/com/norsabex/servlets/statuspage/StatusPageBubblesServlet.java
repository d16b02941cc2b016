/*
 * Renders, for administrators only, a list of status page incidents and lets them switch an
 * incident's status. doGet reads the stored token configuration from plugin settings. Only when
 * that configuration exists does it load all incidents, turn each into a small JSON object keyed
 * by incident key, and pass them to the list template with license and product data. doPost
 * changes one incident's status through the service and redirects back to the list, so the two
 * handlers form a show-then-submit cycle.
 */
package com.norsabex.servlets.statuspage;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.norsabex.AnnouncerHelper;
import com.norsabex.ao.statuspage.Incident;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.services.statuspage.StatusPageService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusPageBubblesServlet extends HttpServlet {


    private static final long serialVersionUID = -4654725919931941042L;
    private static Logger logger = LoggerFactory.getLogger(StatusPageBubblesServlet.class);

    private final TemplateRenderer templateRenderer;
    private final UserManager userManager;
    private final StatusPageService statusPageService;
    /**
     * Settings scoped to the plugin key; the token configuration is read from them on every GET,
     * so a changed configuration shows up on the next page load.
     */
    private final PluginSettings settings;
    private final LicenseCounter licenseCounter;

    public StatusPageBubblesServlet(TemplateRenderer templateRenderer, UserManager userManager,
                                    PluginSettingsFactory pluginSettingsFactory, WebSudoManager webSudoManager,
                                    StatusPageService statusPageService,
                                    PluginSettingsFactory settingsFactory,
                                    LicenseCounter licenseCounter) {
        this.templateRenderer = templateRenderer;
        this.userManager = userManager;
        this.statusPageService = statusPageService;
        this.settings = settingsFactory.createSettingsForKey("com.norsabex.atl-announcer:atl-announcer");
        this.licenseCounter = licenseCounter;
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
        Map<String, Object> context = new HashMap<>();
        res.setContentType("text/html");

        UserKey userKey = userManager.getRemoteUserKey();
        // A null key means no one is logged in; anonymous and non-admin users both get the
        // security template rather than an HTTP error status.
        if (userKey != null && userManager.isAdmin(userKey)) {

            // The stored value must be a Properties object or the cast throws; when nothing was
            // saved it is null, the incident map stays empty and the list page still renders.
            Properties props = (Properties) settings.get("com.norsabex.atl-announcer:atl-announcer:token-config");
            Map<String, JSONObject> activeIncidents = new HashMap<>();

            if (props != null) {

                Incident[] incidents = statusPageService.getAllIncidents();

                // One JSONException aborts the whole list: objects already built are dropped and
                // only the error template is shown.
                try {
                    for (int i = 0; i < incidents.length; i++) {
                        JSONObject incidentObject = getIncidentObject(incidents[i]);
                        // Incidents sharing a key overwrite each other, so the last one in the
                        // array wins.
                        activeIncidents.put(incidents[i].getKey(), incidentObject);
                    }
                } catch (JSONException e) {
                    context.put("message", "Error while retrieving status page data : " + e.getMessage());
                    render("/templates/security-breach.vm", context, res);
                    return;
                }
            }

            context.put("dateFormatter", licenseCounter);
            context.put("req", req);
            context.put("product", licenseCounter.getApplicationType());
            context.put("license", statusPageService.getCheckLicense());
            context.put("contextPath", req.getContextPath());
            context.put("activeIncidents", activeIncidents);
            render("/templates/statuspage/statuspage-bubbles-list.vm", context, res);
        } else {
            context.put("message", "The user that you're currently logged in as is not an administrator. This page is limited to administrator access.");
            render("/templates/security-breach.vm", context, res);
        }
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
        if (!AnnouncerHelper.isAdminUser(userManager)) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String key = req.getParameter("incident-key");
        // Boolean.valueOf yields true only for "true" in any letter case; a missing or other value
        // sets the status to false.
        boolean status = Boolean.valueOf(req.getParameter("status"));
        statusPageService.updateStatus(key, status);
        // Redirecting after the post means reloading the list issues a GET rather than resending
        // the status change.
        res.sendRedirect(req.getContextPath() + "/plugins/servlet/norsabex/admin/statuspage/bubbles/list");
    }

    /**
     * Scans in order and returns the first page whose "id" equals pageKey ignoring case, or null
     * when none matches; an element without a string "id" throws JSONException.
     */
    private JSONObject getPageObject(String pageKey, JSONArray pages) throws JSONException {
        JSONObject pageObject = null;
        for (int n = 0; n < pages.length(); n++) {
            JSONObject object = pages.getJSONObject(n);
            if (object.getString("id").equalsIgnoreCase(pageKey)) {
                pageObject = object;
                break;
            }
        }
        return pageObject;
    }

    /**
     * Writes the template output to the response writer, so the content type must already be set,
     * as doGet does before any branch renders.
     */
    protected void render(String template, Map<String, Object> context, HttpServletResponse response) throws IOException {
        templateRenderer.render(template, context, response.getWriter());
    }


    /**
     * Copies five incident fields into a fresh object; org.json drops a key whose value is null,
     * so a missing title or date simply leaves that field out for the template.
     */
    private JSONObject getIncidentObject(Incident incident) throws JSONException {
        JSONObject incidentObj = new JSONObject();
        incidentObj.put("status", incident.getStatus());
        incidentObj.put("title", incident.getTitle());
        incidentObj.put("startDate", incident.getStartDate());
        incidentObj.put("updatedDate", incident.getUpdatedDate());
        incidentObj.put("key", incident.getKey());
        return incidentObj;
    }

}
