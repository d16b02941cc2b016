/*
 * Renders the status page configuration list for administrators. doGet first checks that a token
 * configuration with an apiToken is stored. If so it loads all existing configurations, the
 * projects and groups to choose from, and the live list of status pages fetched with the stored
 * base URL and token, then renders the list template. A failed fetch only adds an error message,
 * so the configurations still render. A missing token renders the same template with just a
 * message and the product, and non-admins get the security template.
 */
package com.norsabex.servlets.statuspage;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Lists;
import com.norsabex.ao.statuspage.StatusPageConfig;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.services.statuspage.StatusPageService;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusPageServlet extends HttpServlet {


    private static final long serialVersionUID = -2936136143008640936L;
    private static Logger logger = LoggerFactory.getLogger(StatusPageServlet.class);


    private final TemplateRenderer templateRenderer;
    private final UserManager userManager;

    private final StatusPageService statusPageService;
    private final LicenseCounter licenseCounter;
    private final PluginSettings settings;

    public StatusPageServlet(TemplateRenderer templateRenderer, UserManager userManager,
                             PluginSettingsFactory pluginSettingsFactory, WebSudoManager webSudoManager,
                             StatusPageService statusPageService,
                             LicenseCounter licenseCounter,
                             PluginSettingsFactory settingsFactory) {
        this.templateRenderer = templateRenderer;
        this.userManager = userManager;

        this.statusPageService = statusPageService;
        this.licenseCounter = licenseCounter;
        this.settings = settingsFactory.createSettingsForKey("com.norsabex.atl-announcer:atl-announcer");

    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
        Map<String, Object> context = new HashMap<>();

        // Set before the admin check so that both templates receive the product.
        context.put("product", licenseCounter.getApplicationType());

        UserKey userKey = userManager.getRemoteUserKey();
        if (userKey != null && userManager.isAdmin(userKey)) {

            //Check if API key is configured
            Properties props = (Properties) settings.get("com.norsabex.atl-announcer:atl-announcer:token-config");

            // A stored configuration lacking apiToken is handled like no configuration at all.
            if (props == null || props.getProperty("apiToken") == null) {
                context.put("message", "Authentication token in not configured properly. please check this");
            } else {
                //Configure screen
                StatusPageConfig[] configLists = statusPageService.getAllStatusPageConfigs();
                List<JSONObject> pages = null;

                // Wraps the array as a fixed-size list view for the template.
                context.put("configs", Arrays.asList(configLists));
                context.put("token", props);
                context.put("req", req);
                context.put("product", licenseCounter.getApplicationType());
                context.put("projects", licenseCounter.getAllProjects(userManager.getRemoteUser().getUsername()));
                // An empty prefix returns all group names from index 0, at most 1000 of them.
                context.put("groups", userManager.findGroupNamesByPrefix("", 0, 1000));
                // The servlet itself is exposed so the template can call its public methods.
                context.put("action", this);
                try {
                    // The application type passed here comes from the license counter, not from
                    // the stored properties.
                    pages = statusPageService.getPages(props.getProperty("baseUrl"), props.getProperty("apiToken"), licenseCounter.getApplicationType());
                    List<JSONObject> filteredPages = Lists.newArrayList();

                    for (StatusPageConfig existing : configLists) {
                        for (JSONObject page : pages) {
                            try {
                                if (!existing.getPage().equalsIgnoreCase(page.getString("name"))) {
                                    filteredPages.add(page);
                                }
                            } catch (JSONException e) {
                                logger.error("error  while filtering pages" + e.getMessage());
                            }

                        }
                    }
                    context.put("pages", pages);
                } catch (Exception e) {
                    logger.error("Error while contacting StatusPage.io.: " + e.getMessage());
                    context.put("message", "Error while contacting StatusPage.io.");
                }
                // Set for both the successful and failed-fetch cases, but not when the token is
                // missing.
                context.put("license", statusPageService.getCheckLicense());
                context.put("contextPath", req.getContextPath());
            }
            // The content type is set before render obtains the writer, which it must be for the
            // type to apply.
            res.setContentType("text/html");
            render("/templates/statuspage/statuspage-list.vm", context, res);

        } else {
            context.put("message", "The user that you're currently logged in as is not an administrator. This page is limited to administrator access.");
            res.setContentType("text/html");
            render("/templates/security-breach.vm", context, res);
        }
    }

    /**
     * Streams the template output straight into the response writer; callers set the content type
     * first.
     */
    protected void render(String template, Map<String, Object> context, HttpServletResponse response) throws IOException {
        templateRenderer.render(template, context, response.getWriter());
    }
}
