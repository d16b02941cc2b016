/*
 * Renders a logged-in user's confirmed notifications, with each one's HTML expanded and formatted
 * before display. doGet picks the notifications template only when a remote user exists. It then
 * fetches that user's confirmed notifications, turns them into beans through AnnouncerHelper, and
 * rewrites each bean's html and contents. Anonymous callers get the security-breach template with
 * a message.
 */
package com.norsabex.servlets;

import com.atlassian.plugins.rest.common.security.LicensedOnly;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.norsabex.AnnouncerHelper;
import com.norsabex.ao.NotificationService;
import com.norsabex.format.FormatService;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.rest.NotificationBean;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the notifications the current user has confirmed.
 */
@LicensedOnly
public class UserProfileViewServlet extends HttpServlet {

    private static Logger logger = LoggerFactory.getLogger(UserProfileViewServlet.class);

    private final TemplateRenderer templateRenderer;
    private final UserManager userManager;
    private final NotificationService notificationService;
    private final LicenseCounter licenseCounter;
    private final FormatService formatService;


    public UserProfileViewServlet(
            final TemplateRenderer templateRenderer,
            final UserManager userManager,
            final NotificationService notificationService,
            final LicenseCounter licenseCounter,
            final FormatService formatService
    ) {
        this.templateRenderer = templateRenderer;
        this.userManager = userManager;
        this.notificationService = notificationService;
        this.licenseCounter = licenseCounter;
        this.formatService = formatService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        res.setContentType("text/html");
        String template;
        Map<String, Object> context;
        UserProfile user = userManager.getRemoteUser();
        res.setContentType("text/html");
        // These headers stop browsers and proxies from caching the page, so a newly confirmed
        // notification shows up on reload.
        res.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        res.setHeader("Expires", "0");
        res.setHeader("Pragma", "no-cache");
        // Defaults to the security-breach template; only the logged-in branch below swaps it for
        // the notifications page.
        template = "/templates/security-breach.vm";
        context = new HashMap<>();
        // Exposes the servlet itself to the template under the name helper.
        context.put("helper", this);

        if (user != null) {
            template = "/templates/profile/my-notifications-page.vm";
            List<NotificationBean> notifications = AnnouncerHelper.getAllNotifications(notificationService.getAllConfirmedNotificationsForUser(user));

            // A null or empty list skips the loop, but it is still put into the context as it is.
            if (CollectionUtils.isNotEmpty(notifications)) {

                for (NotificationBean notification : notifications) {


                    // handleVars runs on the raw HTML with the license counter first, and
                    // formatThis then processes that result according to the notification's
                    // format.
                    String contents = formatService.formatThis(notification.getFormat(), AnnouncerHelper.handleVars(licenseCounter, notification.getHtml()));

                    // The same formatted string goes into both html and contents, so the template
                    // sees one version whichever property it reads.
                    notification.setHtml(contents);

                    notification.setContents(contents);

                }
            }


            context.put("notifications", notifications);
        } else {
            context.put("message", "In order to view this page - you have to be logged in.");
        }
        render(template, context, res);

    }


    protected void render(String template, Map<String, Object> context, HttpServletResponse response) throws IOException {
        templateRenderer.render(template, context, response.getWriter());
    }
}
