/*
 * Shows the signed-in or anonymous visitor the first dialog announcement still pending for them,
 * with its acknowledgement button. The visitor is resolved either as a user profile or as an
 * anonymous id; a null anonymous id ends the request with a login notice. The chosen entry, button
 * text, product header flag and admin flag go into the template context before rendering.
 */
package com.norsabex.servlets;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.norsabex.AnnouncerHelper;
import com.norsabex.ao.NotificationService;
import com.norsabex.cache.NotificationCacheEntry;
import com.norsabex.licensecounters.LicenseCounter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Anonymous users are allowed and are identified by the value from AnnouncerHelper.getAnonymousId
 * instead of a user profile.
 */
@AnonymousSiteAccess
public class DialogAcceptServlet extends HttpServlet {
    private static Logger logger = LoggerFactory.getLogger(DialogAcceptServlet.class);
    private final TemplateRenderer templateRenderer;
    private final UserManager userManager;
    private final I18nResolver i18nResolver;
    private final NotificationService notificationService;
    private final LicenseCounter licenseCounter;

    public DialogAcceptServlet(TemplateRenderer templateRenderer,
                               UserManager userManager,
                               NotificationService notificationService,
                               LicenseCounter licenseCounter,
                               I18nResolver i18nResolver) {
        this.templateRenderer = templateRenderer;
        this.userManager = userManager;
        this.notificationService = notificationService;
        this.licenseCounter = licenseCounter;
        this.i18nResolver = i18nResolver;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // The three headers stop browsers and proxies from caching the page, so each visit
        // reflects the current pending list.
        res.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        res.setHeader("Expires", "0");
        res.setHeader("Pragma", "no-cache");

        Map<String, Object> context = new HashMap<String, Object>();

        UserProfile user = userManager.getRemoteUser();
        List<NotificationCacheEntry> notifications;
        if (user == null) {
            String sessionId = AnnouncerHelper.getAnonymousId(req, res);
            // With neither a user nor an anonymous id no notifications can be looked up, so a
            // login notice is rendered instead.
            if(sessionId == null) {
                context.put("message", "You are currently " +
                        "not logged in. Please log in order to confirm this announcement");
                render("/templates/security-breach.vm", context, res);
                return;
            } else {
                // Both lookups pass "dialog" and keep only the entry list from the result.
                notifications = notificationService.getAllNotificationsForAnonymous(sessionId, "dialog").getEntries();
            }
        } else {
            notifications = notificationService.getAllNotificationsForUser(user, "dialog").getEntries();
        }

        // Only the first pending dialog is rendered; with none pending the page says so.
        NotificationCacheEntry thisNotification = notifications.isEmpty() ? null : notifications.get(0);

        context.put("context", req.getContextPath());
        context.put("notification", thisNotification);
        // An empty or null button text, or no pending entry at all, falls back to the localized
        // acknowledge label.
        if(thisNotification != null && thisNotification.getButtonText() != null && !thisNotification.getButtonText().equals("")) {
            context.put("buttonText", thisNotification.getButtonText());
        } else {
            context.put("buttonText", i18nResolver.getText("norsabex.announcer.dialog.acknowledge"));
        }

        // displayHeader is false only for Confluence.
        if ("CONFLUENCE".equals(licenseCounter.getApplicationType())) {
            context.put("displayHeader", false);
        } else {
            context.put("displayHeader", true);
        }
        context.put("isAdmin", AnnouncerHelper.isAdminUser(userManager));
        res.setContentType("text/html");
        render("/templates/dialog-approve-item.vm", context, res);
    }
    
    protected void render(String template, Map<String, Object> context, HttpServletResponse response) throws IOException {
        templateRenderer.render(template, context, response.getWriter());
    }
}
