/*
 * Checks whether a proposed configuration would clash with existing ones before the form is
 * submitted. doGet compares the given name and the first selected status page, ignoring case,
 * against every stored configuration. For an update, the configuration with the given id is left
 * out so it does not clash with itself. A clash is reported through sendError, and no clash leaves
 * an empty response with the default status.
 */
package com.norsabex.servlets.statuspage;

import com.norsabex.ao.statuspage.StatusPageConfig;
import com.norsabex.services.statuspage.StatusPageService;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusPageValidationServlet extends HttpServlet {

    private static final long serialVersionUID = 8517238029401635583L;
    private static Logger logger = LoggerFactory.getLogger(StatusPageValidationServlet.class);

    private final StatusPageService statusPageService;

    public StatusPageValidationServlet(final StatusPageService statusPageService) {
        this.statusPageService = statusPageService;
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {

        String name = req.getParameter("name");
        // The status-pages parameter must be present; only the first comma-separated entry is
        // compared, e.g. "alpha,beta" checks only "alpha".
        String[] pages = req.getParameter("status-pages").split(",");
        String method = req.getParameter("method");
        boolean nameExists = false;
        boolean pageExists = false;
        StatusPageConfig[] configs = statusPageService.getAllStatusPageConfigs();
        if (method != null && method.equalsIgnoreCase("UPDATE")) {
            // configId must be a valid integer when method is UPDATE; otherwise parseInt throws.
            int id = Integer.parseInt(req.getParameter("configId"));
            nameExists = Arrays.asList(configs).stream().anyMatch(config -> config.getTitle().equalsIgnoreCase(name) && config.getID() != id);
            pageExists = Arrays.asList(configs).stream().anyMatch(config -> config.getPage().equalsIgnoreCase(pages[0]) && config.getID() != id);

        } else {
            nameExists = Arrays.asList(configs).stream().anyMatch(config -> config.getTitle().equalsIgnoreCase(name));
            pageExists = Arrays.asList(configs).stream().anyMatch(config -> config.getPage().equalsIgnoreCase(pages[0]));

        }
        // The name check wins: when both clash only the 409 name error is sent. The messages start
        // with "name:" or "Statuspage:", letting the client tell which field failed.
        if (nameExists) {
            logger.warn("name already exists. choose different name.");
            res.sendError(HttpServletResponse.SC_CONFLICT, "name:" + "name already exists. choose different name");
        } else if (pageExists) {
            logger.warn("Statuspage:configuration already exists for this status page.");
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Statuspage:configuration already exists for this status page.");

        }
    }
}
