/*
 * Servlet that renders a getting-started page from a Velocity template filled with five panel HTML
 * fragments. Each fragment comes from a remote URL built from the servlet's init parameters when
 * that fetch returns content. Otherwise it comes from the host's web panels registered for the
 * panel's location plus the plugin key. init must run before doGet, since it sets the key, version
 * and base URL that every fetch depends on.
 */
package com.norsabex.general.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.model.WebPanel;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GettingStartedServlet extends HttpServlet
{
    @ComponentImport
    private final WebInterfaceManager webInterfaceManager;

    @ComponentImport
    private final TemplateRenderer templateRenderer;

    @ComponentImport
    private final RequestFactory requestFactory;

    /**
     * These start empty and are replaced in init. getInitParameter gives null for an absent
     * parameter, and fetchPanelHtml checks for that on the version and base URL.
     */
    private String pluginKey = "";
    private String pluginVersion = "";
    private String baseUrl = "";


    @Inject
    public GettingStartedServlet(final WebInterfaceManager webInterfaceManager,
                                 final TemplateRenderer templateRenderer,
                                 final RequestFactory requestFactory)
    {
        this.webInterfaceManager = webInterfaceManager;
        this.templateRenderer = templateRenderer;
        this.requestFactory = requestFactory;
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        this.pluginKey = config.getInitParameter("pluginKey");
        this.pluginVersion = config.getInitParameter("version");
        this.baseUrl = config.getInitParameter("baseUrl");
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        final Map<String, Object> context = new HashMap<String, Object>();

        // Each of these calls may make its own remote request, so one page view can cost up to
        // five requests, each bounded by one-second connect and read timeouts.
        context.put("contentPanelHtml", fetchPanelHtml("norsabex.gettingStarted.contet"));
        context.put("leftPanelHtml", fetchPanelHtml("norsabex.gettingStarted.left"));
        context.put("rightPanelHtml", fetchPanelHtml("norsabex.gettingStarted.right"));
        context.put("topPanelHtml", fetchPanelHtml("norsabex.gettingStarted.top"));
        context.put("bottomPanelHtml", fetchPanelHtml("norsabex.gettingStarted.bottom"));

        templateRenderer.render("/communicator/templates/getting-started.vm", context, resp.getWriter());

    }

    private String fetchPanelHtml(final String location)
    {
        final StringBuffer html = new StringBuffer();
        if (pluginVersion != null && baseUrl != null)
        {
            // The URL does not include the location, so all five panels receive the same remote
            // body whenever it is non-empty.
            Request request = requestFactory.createRequest(Request.MethodType.GET, baseUrl + pluginKey + pluginVersion);
            request.setSoTimeout(1000);
            request.setConnectionTimeout(1000);
            try
            {
                String content = request.execute();
                if (content != null && !content.isEmpty())
                    return content;
            } catch (ResponseException responseException)
            {
                // A failed request is printed and the method falls back to local web panels.
                responseException.printStackTrace();
            }
        }

        // For location "norsabex.gettingStarted.left" and key "k" this looks up
        // "norsabex.gettingStarted.left.k". Panels are joined in the order returned, each rendered
        // with an empty context, and finding no panels yields an empty string.
        final Iterable<WebPanel> gettingStartedContent = webInterfaceManager.getWebPanels(location + "." + pluginKey);
        for(final WebPanel webPanel: gettingStartedContent)
        {
            html.append(webPanel.getHtml(new HashMap<String,Object>()));
        }
        return html.toString();
    }
}
