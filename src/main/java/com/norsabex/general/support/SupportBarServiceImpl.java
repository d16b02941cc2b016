/*
 * Builds the support bar HTML for this plugin by gathering its descriptor REST path, plugin
 * information parameters and license state into a template context, then rendering it to a string.
 * It also asks the page builder to include the "communicator-resources" web resource context on
 * the current page. A license given to setLicense replaces the license manager's for every later
 * getHtml call until it is set back to null.
 */
package com.norsabex.general.support;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.osgi.bridge.external.PluginRetrievalService;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

@ExportAsService
@Named
public class SupportBarServiceImpl implements SupportBarService
{

    @ComponentImport
    private final TemplateRenderer templateRenderer;

    @ComponentImport
    private final PageBuilderService pageBuilderService;

    @ComponentImport
    private final PluginRetrievalService pluginRetrievalService;

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public SupportBarServiceImpl(TemplateRenderer templateRenderer, PageBuilderService pageBuilderService,
                                 PluginRetrievalService pluginRetrievalService, PluginLicenseManager pluginLicenseManager)
    {
        this.templateRenderer = templateRenderer;
        this.pageBuilderService = pageBuilderService;
        this.pluginRetrievalService = pluginRetrievalService;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * Null by default, which means the license manager is consulted on each call.
     */
    private PluginLicense testPluginLicense = null;

    public void setLicense(final PluginLicense pluginLicense){
        testPluginLicense = pluginLicense;
    }

    @Override
    public String getHtml()
    {

        final Plugin thisPlugin = pluginRetrievalService.getPlugin();
        final String pluginKey = thisPlugin.getKey();

        String restBase = null;
        boolean isEAP = false;

        try
        {
            // Parses this plugin's own descriptor and reads the first rest child of the root; path
            // "/comm" with version "1.0" gives restBase "/comm/1.0".
            final Document p2Descriptor = new SAXBuilder().build(thisPlugin.getResource("atlassian-plugin.xml"));
            final Element restElement = p2Descriptor.getRootElement().getChild("rest");
            final String path = restElement.getAttributeValue("path");
            final String version = restElement.getAttributeValue("version");
            // Both attributes are needed; if either is missing, restBase stays null and the
            // template receives null.
            if (path != null && version != null)
            {
                restBase = path + "/" + version;
            }
        } catch (Exception e)
        {
            // no usable rest element; restBase stays null
        }

        pageBuilderService.assembler().resources().requireContext("communicator-resources");

        final Map<String, String> params = thisPlugin.getPluginInformation().getParameters();
        final Map<String, Object> context = new HashMap<String, Object>();

        context.put("pluginKey", pluginKey);

        context.put("version", thisPlugin.getPluginInformation().getVersion());

        // A missing sha becomes the empty string, so the length check below cannot fail on null.
        String sha = params.get("sha");
        if (sha == null)
        {
            sha = "";
        }

        context.put("sha", sha); // a default

        // Short shas pass through whole; longer ones are cut to six characters, so "abcdef1234"
        // gives "abcdef".
        if (sha.length() < 7)
        {
            context.put("shortSha", sha);
        } else
        {
            context.put("shortSha", params.get("sha").substring(0, 6));
        }
        context.put("support", params.get("supportUrl"));
        context.put("documentation", params.get("documentationUrl"));
        context.put("title", thisPlugin.getName());
        context.put("restBase", restBase);
        context.put("buildNumber", params.get("buildNumber"));
        context.put("EAPIssued", params.get("eap"));
        // The context's isEAP only tests that the eap parameter exists, while EAPIssued carries
        // its value, which may be null.
        context.put("isEAP", params.containsKey("eap"));

        boolean isEvaluation = false;
        // The default expiration is the current time. It is kept when there is no license, or when
        // the license is neither an evaluation nor maintenance-expired.
        Date expiration = new Date();
        boolean maintenanceExpired = false;

        PluginLicense pluginLicense = null;
        // A license set through setLicense wins. Otherwise the manager's license is used only when
        // its optional value is defined, and else there is none.
        if (testPluginLicense != null)
        {
            pluginLicense = testPluginLicense;
        } else if (pluginLicenseManager.getLicense() != null && pluginLicenseManager.getLicense().isDefined())
        {
            pluginLicense = pluginLicenseManager.getLicense().get();
        }
        if (pluginLicense != null) // possible to be null now
        {
            // Evaluation is checked first, so an evaluation license reports its license expiry
            // date, and its maintenance expiry date is never consulted.
            if (pluginLicense.isEvaluation())
            {
                isEvaluation = true;
                expiration = pluginLicense.getExpiryDate().get().toDate();
                maintenanceExpired = true; // as this is an eval.
            } else if (pluginLicense.isMaintenanceExpired())
            {
                maintenanceExpired = true;
                expiration = pluginLicense.getMaintenanceExpiryDate().get().toDate();
            }
        }

        context.put("isEvaluation", isEvaluation);
        context.put("expiration", expiration);
        context.put("maintenanceExpired", maintenanceExpired);
        final StringWriter writer = new StringWriter();

        // A render failure is printed, and whatever the writer holds so far is returned, possibly
        // an empty string.
        try
        {
            if (isEAP)
            {
                templateRenderer.render("/communicator/templates/eap-support-bar.vm", context, writer);
            } else
            {
                templateRenderer.render("/communicator/templates/support-bar.vm", context, writer);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return writer.toString();
    }

}
