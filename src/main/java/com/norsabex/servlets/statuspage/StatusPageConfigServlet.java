/*
 * Gives administrators the data for editing a status page configuration and applies their form
 * submissions. doGet asks the service for the configuration matching the request and, if found,
 * writes one JSON object holding its settings plus every selectable project and group. doPost
 * sends create, update or delete to the service based on configId and type, then always redirects
 * to the configuration list. Projects travel as "key#name" strings in both the selected and the
 * full lists, so a client can split them on '#'. Both handlers refuse non-admins with 403 before
 * touching the service.
 */
package com.norsabex.servlets.statuspage;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.norsabex.AnnouncerHelper;
import com.norsabex.ao.statuspage.ConfigToProject;
import com.norsabex.ao.statuspage.ConfigToStatus;
import com.norsabex.ao.statuspage.StatusPageConfig;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.services.statuspage.StatusPageService;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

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
 * Serves a status page configuration as JSON and handles its creation, update and deletion
 */
public class StatusPageConfigServlet extends HttpServlet {

    private static final long serialVersionUID = 4171476064213410310L;
    private static Logger logger = LoggerFactory.getLogger(StatusPageConfigServlet.class);

    private final StatusPageService statusPageService;
    private final TemplateRenderer templateRenderer;
    private final LicenseCounter licenseCounter;
    private final UserManager userManager;


    public StatusPageConfigServlet(final StatusPageService statusPageService, TemplateRenderer templateRenderer,
                                   LicenseCounter licenseCounter,
                                   UserManager userManager) {

        this.statusPageService = statusPageService;
        this.templateRenderer = templateRenderer;
        this.licenseCounter = licenseCounter;
        this.userManager = userManager;
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
        if (!AnnouncerHelper.isAdminUser(userManager)) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        //Check if configuration exists
        StatusPageConfig config = statusPageService.getConfig(req);
        // Stays null if building the JSON fails; PrintWriter prints a null string as the text
        // null, so the client then receives null while an error is logged.
        String jsonInString = null;
        // With no matching configuration the body is the plain message rather than a JSON
        // document, and the status stays the default, so clients must look for this text.
        if (config == null) {
            res.setContentType("application/json");
            res.setCharacterEncoding("UTF-8");
            PrintWriter out = res.getWriter();
            out.print("Error while fetching Config");
        } else {
            try {
                jsonInString = buildJSONResponse(config, req.getRemoteUser());
            } catch (JSONException e) {
                // Only a fixed message is logged; the exception text is not recorded.
                logger.error("error while building configuration response");
            }
            res.setContentType("application/json");
            res.setCharacterEncoding("UTF-8");
            PrintWriter out = res.getWriter();
            out.print(jsonInString);
        }
    }


    /**
     * Flattens the configuration into a JSON string in a set order. Scalar settings come first,
     * then the selected statuses as an array of status strings and the groups. The selected
     * projects follow only when project filtering is on. Last come every project visible to the
     * given user and every group name, which fill the form's choice lists.
     */
    private String buildJSONResponse(StatusPageConfig config, String user) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("active", config.getActive());
        json.put("title", config.getTitle());
        json.put("description", config.getDescription());
        json.put("announcementType", config.getAnnouncementType());
        json.put("notificationType", config.getNotificationType());
        json.put("filter-groups", config.getFilterGroups());
        json.put("filter-projects", config.getFilterProjects());
        json.put("pages", config.getPage());

        JSONArray statuses = new JSONArray();

        for (ConfigToStatus status : config.getStatuses()) {
            statuses.put(status.getStatus());
        }
        json.put("statuses", statuses);

        json.put("groups", config.getGroup());

        // When project filtering is off the projects key is left out entirely, so clients must
        // treat its absence as no selection.
        if (config.getFilterProjects()) {
            JSONArray projects = new JSONArray();
            for (ConfigToProject project : config.getProjects()) {
                projects.put(project.getProjectKey() + "#" + project.getProjectName());
            }
            json.put("projects", projects);
        }
        json.put("eol", config.getEOL());
        // Each map entry becomes key#value; for example an entry ABC mapped to Alpha yields
        // "ABC#Alpha", the same format as the selected projects above.
        final List<String> allProjects = licenseCounter.getAllProjects(user).entrySet().stream().map(x -> x.getKey() + "#" + x.getValue()).collect(Collectors.toList());
        json.put("all-projects", allProjects);
        // An empty prefix matches every group, starting at index 0 and capped at 1000 names, so
        // groups beyond the first 1000 returned do not appear.
        final List<String> allGroupNames = StreamSupport.stream(userManager.findGroupNamesByPrefix("", 0, 1000).spliterator(), false).collect(Collectors.toList());
        json.put("all-groups", allGroupNames);

        return json.toString();
    }

    protected void render(String template, Map<String, Object> context, HttpServletResponse response) throws IOException {
        templateRenderer.render(template, context, response.getWriter());
    }


    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
        if (!AnnouncerHelper.isAdminUser(userManager)) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // A non-blank configId marks an existing configuration; type then picks update or delete,
        // and any other type changes nothing yet still redirects.
        if (StringUtils.isNotBlank(req.getParameter("configId"))) {
            String reqType = req.getParameter("type");
            if (StringUtils.isNotBlank(reqType) && reqType.equalsIgnoreCase("UPDATE")) {
                statusPageService.updateConfig(req);
            } else if (StringUtils.isNotBlank(reqType) && reqType.equalsIgnoreCase("DELETE")) {
                statusPageService.deleteConfig(req);
            }
        } else {
            // Without configId a new configuration is created and type is ignored.
            statusPageService.createConfig(req);
        }
        res.sendRedirect(req.getContextPath() + "/plugins/servlet/norsabex/admin/statuspage/configs/list");

    }

}
