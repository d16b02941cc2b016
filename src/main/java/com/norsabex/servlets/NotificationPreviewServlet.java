/*
 * Renders a preview of a notification for administrators or editors of its project. POST builds a
 * NotificationBean from form fields, while GET loads a stored Notification by its id. Each starts
 * with the request blocked, clears the block on admin or edit rights, and then forces it back on a
 * bad token; a blocked request gets the security page. The notification type picks the template
 * (banner, dialog, flag, or approve-item for anything else), and the same type picks the default
 * button text. The public methods here are exposed to the templates as "helper".
 */
package com.norsabex.servlets;

import com.atlassian.plugins.rest.common.security.LicensedOnly;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.norsabex.AnnouncerHelper;
import com.norsabex.DisplayTypeHolder;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import com.norsabex.cache.NotificationCacheEntry;
import com.norsabex.format.FormatService;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.rest.NotificationBean;
import com.norsabex.rest.NotificationEndPoint;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Previews a notification for administrators or project editors. POST builds it from form fields
 * and GET loads a stored one. Both also require a valid "norsabexXsfrToken" parameter.
 */
@LicensedOnly
public class NotificationPreviewServlet extends HttpServlet
{

    private final TemplateRenderer templateRenderer;
    private final UserManager userManager;
    private final I18nResolver i18nResolver;
    private final NotificationService notificationService;
    private final PluginLicenseManager licenseStorageManager;
    private final LicenseCounter licenseCounter;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final FormatService formatService;

    public NotificationPreviewServlet(TemplateRenderer templateRenderer,
                                      UserManager userManager,
                                      NotificationService notificationService, PluginLicenseManager licenseStorageManager, I18nResolver i18nResolver,
                                      LicenseCounter licenseCounter, PluginSettingsFactory pluginSettingsFactory,
                                      FormatService formatService)
    {
        this.licenseCounter = licenseCounter;
        this.templateRenderer = templateRenderer;
        this.userManager = userManager;
        this.notificationService = notificationService;
        this.licenseStorageManager = licenseStorageManager;
        this.i18nResolver = i18nResolver;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.formatService = formatService;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {

        UserProfile user = userManager.getRemoteUser();
        // The request starts blocked, and only the admin or project-edit branches below can clear
        // the block.
        boolean block = true;
        if (user != null)
        {
            if (AnnouncerHelper.isAdminUser(userManager))
            {
                block = false;
            }
            else
            {
                // A non-admin passes only when a "project" parameter is present and they can edit
                // the key in "key"; the value of "project" itself is never checked.
                if (req.getParameter("project") != null && licenseCounter.currentUserCanEdit(req.getParameter("key")))
                {
                    block = false;
                }
            }
        }
        // The token check runs last and can only set the block, never clear it, so good role
        // rights still fail without a valid token.
        if (req.getParameter("norsabexXsfrToken") == null)
        {
            block = true;
        }
        else
        {
            if (!licenseCounter.validateXsrfToken(req, req.getParameter("norsabexXsfrToken")))
            {
                block = true;
            }
        }

        if (!block)
        {
            Map<String, Object> context = new HashMap<String, Object>();

            NotificationBean notification = new NotificationBean();

            // "format" is required; a missing or non-numeric value throws NumberFormatException
            // before anything is rendered.
            notification.setFormat(Integer.parseInt(req.getParameter("format")));
            notification.setDescription(req.getParameter("description"));
            notification.setHtml(req.getParameter("htmlContents"));
            notification.setTitle(req.getParameter("messageTitle"));
            notification.setType(req.getParameter("type"));
            notification.setButtonText(req.getParameter("buttonText"));

            // Without a displayType parameter the icon for 0 is used and no "displayType" key is
            // put in the context.
            if (req.getParameter("displayType") != null)
            {
                context.put("displayTypeHtml", DisplayTypeHolder.getIconHtml(Integer.parseInt(req.getParameter("displayType"))));
                context.put("displayType", DisplayTypeHolder.getBannerType(Integer.parseInt(req.getParameter("displayType"))));
            }
            else
            {
                context.put("displayTypeHtml", DisplayTypeHolder.getIconHtml(0));
            }

            // Previews always render as a non-admin, whoever the caller is.
            context.put("isAdmin", false);
            if ("CONFLUENCE".equals(licenseCounter.getApplicationType()))
            {
                context.put("displayHeader", false);
            }
            else
            {
                context.put("displayHeader", true);
            }

            context.put("helper", this);
            context.put("notification", notification);
            context.put("isPreview", true);
            context.put("context", req.getContextPath());

            // Flags take the formatted html escaped for ECMAScript, as the GET preview does.
            // Other types are formatted, and the bean's html is replaced so the template sees the
            // same text as "body".
            if (notification.getType() != null && notification.getType().equals("flag"))
            {
                // For flags the bean's html stays as submitted; only "body" holds the formatted,
                // escaped text.
                context.put("body", AnnouncerHelper.escapeEcmaScript(format(notification)));
            }
            else
            {
                // Reads the bean's html field directly, but the result matches
                // format(NotificationBean): variables first, then formatting.
                String contents = formatService.formatThis(notification.getFormat(), AnnouncerHelper.handleVars(licenseCounter, notification.html));
                context.put("body", contents);
                notification.setHtml(contents);
            }

            // The fallback order is explicit text, then the banner dismiss label, then the dialog
            // dismiss label, then the full-page acknowledge label.
            if (notification.getButtonText() != null && !notification.getButtonText().equals(""))
            {
                context.put("buttonText", notification.getButtonText());
            }
            else if (req.getParameter("type") != null && req.getParameter("type").equals("banner"))
            {
                context.put("buttonText", i18nResolver.getText("norsabex.announcer.banner.dismiss"));
            }
            else if (req.getParameter("type") != null && req.getParameter("type").equals("dialog"))
            {
                context.put("buttonText", i18nResolver.getText("norsabex.announcer.dialog.dismiss"));
            }
            else
            {
                context.put("buttonText", i18nResolver.getText("norsabex.announcer.fullpage.acknowledge"));
            }

            res.setContentType("text/html");
            // The types are exclusive strings, so at most one override below matches; a missing or
            // unknown type keeps approve-item.
            String template = "/templates/approve-item.vm";
            if (req.getParameter("type") != null && req.getParameter("type").equals("banner"))
            {
                template = "/templates/preview-banner.vm";
            }
            if (req.getParameter("type") != null && req.getParameter("type").equals("dialog"))
            {
                template = "/templates/preview-dialog.vm";
            }
            if (req.getParameter("type") != null && req.getParameter("type").equals("flag"))
            {
                template = "/templates/preview-flag.vm";
            }

            render(template, context, res);
        }
        else
        {
            // The same administrator message is shown for every block reason, a failed token
            // included.
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("message", "The user that you're currently logged in as is not an administrator. This page is limited to administrator access.");
            res.setContentType("text/html");
            render("/templates/security-breach.vm", context, res);
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {

        UserProfile user = userManager.getRemoteUser();
        Notification notification = null;
        boolean block = true;
        // The id is parsed before any access check, so a missing or non-numeric "notification"
        // parameter throws; an unknown id leaves notification null, which keeps the request
        // blocked.
        notification = notificationService.getThisNotification(Integer.parseInt(req.getParameter("notification")));
        if (user != null && notification != null)
        {
            if (AnnouncerHelper.isAdminUser(userManager))
            {
                block = false;
            }
            else
            {
                // A non-admin is cleared only for a project-filtered notification with a target;
                // notices without project filtering stay blocked for them.
                if (notification.getFilterProject() && notification.getTargetProject() != null)
                {
                    String pKey = notification.getTargetProject();
                    if (pKey != null)
                    {
                        // The stored target holds each key as ":KEY:", and the user must be able
                        // to edit every one. For example, ":ABC::DEF:" checks "ABC" and "DEF".
                        String[] pKeys = NotificationEndPoint.convertProjectKeysToArray(pKey);
                        // A null key array keeps the block; allMatch is true for an empty array,
                        // so a target that yields no keys clears it.
                        if (pKeys != null && Arrays.stream(pKeys).allMatch(licenseCounter::currentUserCanEdit))
                        {
                            block = false;
                        }
                    }
                }
            }
        }
        if (req.getParameter("norsabexXsfrToken") == null)
        {
            block = true;
        }
        else
        {
            if (!licenseCounter.validateXsrfToken(req, req.getParameter("norsabexXsfrToken")))
            {
                block = true;
            }
        }

        // The null check is repeated because the token branch alone decides block when the
        // notification lookup failed.
        if (!block && notification != null)
        {
            Map<String, Object> context = new HashMap<String, Object>();
            // The template gets a bean copy of the stored notification, and only that copy's html
            // is rewritten below.
            NotificationBean notificationBean = new NotificationBean(notification);

            context.put("notification", notificationBean);

            context.put("isPreview", true);
            if (notification.getType() != null && notification.getType().equals("flag"))
            {
                // For flags the text goes through format(Notification), which already substitutes
                // variables, then through handleVars once more before escaping.
                context.put("body", AnnouncerHelper.escapeEcmaScript(AnnouncerHelper.handleVars(licenseCounter, format(notification))));
            }
            else
            {
                // Non-flag bodies start from the bean's getContents rather than the stored
                // getHtml.
                String contents = formatService.formatThis(notification.getFormat(), AnnouncerHelper.handleVars(licenseCounter, notificationBean.getContents()));
                context.put("body", contents);
                notificationBean.setHtml(contents);
            }

            context.put("helper", this);
            // The same servlet instance is exposed under both "helper" and "action".
            context.put("action", this);
            context.put("isAdmin", false);
            context.put("context", req.getContextPath());

            // This holds a license problem message, or null when the license is present and has no
            // error.
            context.put("licenceCheck", getCheckLicense());

            res.setContentType("text/html");
            // The stored display value is an int and drives both the icon and the banner type.
            context.put("displayTypeHtml", DisplayTypeHolder.getIconHtml(notification.getDisplay()));
            context.put("displayType", DisplayTypeHolder.getBannerType(notification.getDisplay()));
            if (notification.getButtonText() != null && !notification.getButtonText().equals(""))
            {
                context.put("buttonText", notification.getButtonText());
            }
            else if (notification.getType() != null && notification.getType().equals("banner"))
            {
                context.put("buttonText", i18nResolver.getText("norsabex.announcer.banner.dismiss"));
            }
            else if (notification.getType() != null && notification.getType().equals("dialog"))
            {
                context.put("buttonText", i18nResolver.getText("norsabex.announcer.dialog.dismiss"));
            }
            else
            {
                context.put("buttonText", i18nResolver.getText("norsabex.announcer.fullpage.acknowledge"));
            }
            // Same template choice as POST, driven by the stored type instead of a request
            // parameter.
            String template = "/templates/approve-item.vm";
            if (notification.getType() != null && notification.getType().equals("banner"))
            {
                template = "/templates/preview-banner.vm";
            }
            if (notification.getType() != null && notification.getType().equals("dialog"))
            {
                template = "/templates/preview-dialog.vm";
            }
            if (notification.getType() != null && notification.getType().equals("flag"))
            {
                template = "/templates/preview-flag.vm";
            }

            render(template, context, res);
        }
        else
        {
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("message", "The user that you're currently logged in as is not an administrator. This page is limited to administrator access.");
            res.setContentType("text/html");
            render("/templates/security-breach.vm", context, res);
        }
    }

    /**
     * Template helper mapping a cached entry's display type to its banner type.
     */
    public String getBannerType(NotificationCacheEntry notificationCacheEntry)
    {
        return DisplayTypeHolder.getBannerType(notificationCacheEntry.getDisplayType());
    }

    /**
     * Substitutes variables before applying the stored format id.
     */
    public String format(Notification notification)
    {
        return formatService.formatThis(notification.getFormat(), AnnouncerHelper.handleVars(licenseCounter, notification.getHtml()));
    }

    /**
     * Same steps for a bean built from the POST form or from a stored notification.
     */
    public String format(NotificationBean notification)
    {
        return formatService.formatThis(notification.getFormat(), AnnouncerHelper.handleVars(licenseCounter, notification.getHtml()));
    }


    /**
     * With no license it returns the evaluation message. With a license error it returns a fixed
     * text for EXPIRED, or otherwise the error's enum name appended to a generic message. A
     * license with no error gives null.
     */
    public String getCheckLicense()
    {
        if (licenseStorageManager.getLicense().isDefined())
        {
            PluginLicense pluginLicense = (PluginLicense) licenseStorageManager.getLicense().get();
            if (pluginLicense.getError().isDefined())
            {
                if (((LicenseError) pluginLicense.getError().get()).name().equals("EXPIRED"))
                {
                    return "The evaluation license has expired. Please contact your System administrator";
                }
                else
                {
                    return "An error occurred while validating your license for this plugin: " + ((LicenseError) pluginLicense.getError().get()).name();
                }
            }
            else
            {
                return null;
            }
        }
        else
        {
            return "Plugin is not licensed. In order to evaluate this plugin you need to create an evaluation license";
        }
    }

    protected void render(String template, Map<String, Object> context, HttpServletResponse response) throws IOException
    {
        // The content type is not set here; each caller in this class sets it before calling.
        templateRenderer.render(template, context, response.getWriter());
    }

    /**
     * Falls back to "500" when the global setting is missing or empty; any other stored string is
     * returned unchecked.
     */
    public String getDialogHeight()
    {
        String value = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.dialog.height");
        if (value == null)
        {
            return "500";
        }
        if (value.equals(""))
        {
            return "500";
        }
        return value;
    }

    /**
     * A mutable holder for preview fields. Its strings default to "", its format to -1 and
     * isRequired to false, while type has no default and starts null.
     */
    public class PreviewNotification
    {
        private String displayType = "";
        private String buttonText = "";

        public void setButtonText(String buttonText)
        {
            this.buttonText = buttonText;
        }

        public String getButtonText()
        {
            return buttonText;
        }

        private String html = "";

        public String getHtml()
        {
            return html;
        }

        public void setHtml(String html)
        {
            this.html = html;
        }

        private String title = "";

        public String getTitle()
        {
            return title;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        private String description = "";

        public String getDescription()
        {
            return description;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        /**
         * -1 is the format value until a setter is called.
         */
        private int format = -1;

        public int getFormat()
        {
            return format;
        }

        public void setFormat(int format)
        {
            this.format = format;
        }

        private boolean isRequired = false;

        /**
         * getIsRequired and isRequired read the same field, and setIsRequired and setRequired both
         * write it, so the two naming styles stay in step.
         */
        public boolean getIsRequired()
        {
            return isRequired;
        }

        public void setIsRequired(boolean required)
        {
            isRequired = required;
        }

        /**
         * Unlike the other string fields, type has no initializer and stays null until set.
         */
        private String type;

        public String getType()
        {
            return type;
        }

        public void setType(String type)
        {
            this.type = type;
        }

        public String getDisplayType()
        {
            return displayType;
        }

        public void setDisplayType(String displayType)
        {
            this.displayType = displayType;
        }

        /**
         * Second reader of isRequired; it returns exactly what getIsRequired returns.
         */
        public boolean isRequired()
        {
            return isRequired;
        }

        public void setRequired(boolean required)
        {
            isRequired = required;
        }
    }
}
