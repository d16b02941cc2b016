/*
 * Returns the details of one incident as JSON for the incident detail screen. doGet needs a key
 * parameter and the stored token configuration. With both, it loads the incident from the service
 * and fetches the status pages using the stored base URL, token and application type. It then
 * resolves the incident's configured page to a page name and lists the updates in the order the
 * incident returns them. Every failure sets one flag, and the response is then a fixed error text
 * instead of the object.
 */
package com.norsabex.servlets.statuspage;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.norsabex.ao.statuspage.Incident;
import com.norsabex.ao.statuspage.IncidentUpdate;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.services.statuspage.StatusPageService;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for incident detail screen
 */
public class StatusPageIncidentServlet extends HttpServlet {

    private static final long serialVersionUID = -5888852654369617648L;
    private static Logger logger = LoggerFactory.getLogger(StatusPageIncidentServlet.class);

    private final StatusPageService statusPageService;
    private final LicenseCounter licenseCounter;
    private final PluginSettings settings;


    public StatusPageIncidentServlet(final StatusPageService statusPageService, TemplateRenderer templateRenderer,
                                     LicenseCounter licenseCounter,
                                     UserManager userManager,
                                     PluginSettingsFactory settingsFactory) {

        this.statusPageService = statusPageService;
        this.licenseCounter = licenseCounter;
        this.settings = settingsFactory.createSettingsForKey("com.norsabex.atl-announcer:atl-announcer");

    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {

        // Collects all failure paths so that a single block at the end writes the response.
        boolean badResponse = false;
        JSONObject json = new JSONObject();

        if (StringUtils.isNotBlank(req.getParameter("key"))) {
            JSONArray jsonUpdates = new JSONArray();
            String key = req.getParameter("key");
            // Fetched before the settings check and outside the try; a null incident surfaces
            // later as a NullPointerException inside the try and becomes an error response.
            Incident incident = statusPageService.getIncident(key);
            Properties props = (Properties) settings.get("com.norsabex.atl-announcer:atl-announcer:token-config");

            if (props == null) {
                badResponse = true;
            } else {
                String baseUrl = props.getProperty("baseUrl");
                String apiToken = props.getProperty("apiToken");
                String applicationType = props.getProperty("applicationType");

                List<JSONObject> pages = null;
                try {
                    pages = statusPageService.getPages(baseUrl, apiToken, applicationType);
                    // The configuration's page is compared with each page's "id"; when none
                    // matches, getPageObject returns null and getString throws a
                    // NullPointerException that the catch below turns into the error response.
                    JSONObject pageObject = getPageObject(incident.getStatusPageConfig().getPage(), pages);
                    json.put("page", pageObject.getString("name"));

                    json.put("id", incident.getID());
                    json.put("config", incident.getStatusPageConfig().getTitle());
                    json.put("status", incident.getStatus());
                    json.put("startDate", licenseCounter.parseDate(incident.getStartDate()));
                    json.put("updatedDate", licenseCounter.parseDate(incident.getUpdatedDate()));
                    // The title goes out under the key "tittle", so the consumer must read exactly
                    // that name.
                    json.put("tittle", incident.getTitle());

                    IncidentUpdate[] updates = incident.getUpdates();
                    for (IncidentUpdate update : updates) {
                        JSONObject jsonUpdate = new JSONObject();
                        // Only the first character is upper-cased, e.g. "investigating" becomes
                        // "Investigating".
                        jsonUpdate.put("status", StringUtils.capitalize(update.getStatus()));
                        jsonUpdate.put("key", update.getKey());
                        jsonUpdate.put("updateDate", licenseCounter.parseDate(update.getUpdateDate()));
                        jsonUpdate.put("message", update.getMessage());
                        jsonUpdates.put(jsonUpdate);
                    }
                    json.put("updates", jsonUpdates);
                } catch (Exception e) {
                    logger.debug("Error while fetching Incident: " + e.getMessage());
                    badResponse = true;
                }
            }
        } else {
            badResponse = true;
        }
        if (badResponse) {
            // The error text is sent under a JSON content type with the default status, so the
            // client tells failure apart by the body.
            res.setContentType("application/json");
            res.setCharacterEncoding("UTF-8");
            PrintWriter out = res.getWriter();
            out.print("Error while fetching Incident");
        } else {
            res.setContentType("application/json");
            res.setCharacterEncoding("UTF-8");
            PrintWriter out = res.getWriter();
            // print(Object) writes json.toString(), the compact JSON text.
            out.print(json);
        }
    }

    /**
     * Returns the first page whose "id" equals pageKey ignoring case, or null when none matches or
     * the list is empty.
     */
    private JSONObject getPageObject(String pageKey, List<JSONObject> pages) throws JSONException {
        JSONObject pageObject = null;
        for (JSONObject object : pages) {
            if (object.getString("id").equalsIgnoreCase(pageKey)) {
                pageObject = object;
                break;
            }
        }
        return pageObject;
    }


}
