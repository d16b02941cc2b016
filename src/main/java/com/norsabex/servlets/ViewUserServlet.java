/*
 * Renders the list of users who have accepted one notification, newest acceptance first. doGet
 * reads the notification ID from the request and lets admins through. Other users pass only when
 * the notification targets projects they can all edit. It then asks fetchUserDetails for the first
 * page of accepted users from ReportService and renders list-users.vm. format returns a
 * notification's processed HTML.
 */
package com.norsabex.servlets;

import com.atlassian.plugins.rest.common.security.LicensedOnly;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.norsabex.AnnouncerHelper;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import com.norsabex.ao.NotificationUser;
import com.norsabex.format.FormatService;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.rest.NotificationEndPoint;
import com.norsabex.rest.entities.report.UserReport;
import com.norsabex.services.ReportService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LicensedOnly
public class ViewUserServlet extends HttpServlet {

    private static Logger logger = LoggerFactory.getLogger(ViewUserServlet.class);

    private final TemplateRenderer templateRenderer;
    private final UserManager userManager;
    private final NotificationService notificationService;
    private final LicenseCounter licenseCounter;
    private final FormatService formatService;
    private final ReportService reportService;


    public ViewUserServlet(
            final TemplateRenderer templateRenderer,
            final UserManager userManager,
            final NotificationService notificationService,
            final LicenseCounter licenseCounter,
            final FormatService formatService,
            final ReportService reportService
    ) {
        this.templateRenderer = templateRenderer;
        this.userManager = userManager;
        this.notificationService = notificationService;
        this.licenseCounter = licenseCounter;
        this.formatService = formatService;
        this.reportService = reportService;
    }

    /**
     * Uses the group report when the notification filters by groups and its group target has
     * non-blank text, and the active-users report otherwise. A target of only spaces trims to
     * empty and so falls back to all users. doGet reads the returned map's users entry as a List
     * of UserReport.
     */
    private Map<String, Object> fetchUserDetails(final Notification theNotification, final String status,
                                                 int usersPerPage, int page, final String searchTerm) {

        Map<String, Object> usersMap = new WeakHashMap<>();
        if (theNotification.getFilterGroups() &&
                theNotification.getGroupTarget() != null &&
                !theNotification.getGroupTarget().trim().equals("")) {

            logger.debug("Using filtered groups");

            usersMap = reportService.getUsersInGroup(theNotification, searchTerm, status, usersPerPage, page);

        } else {

            logger.debug("Using all groups");
            usersMap = reportService.getActiveUsers(theNotification, searchTerm, status, usersPerPage, page);


        }


        return usersMap;


    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

        res.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        res.setHeader("Expires", "0");
        res.setHeader("Pragma", "no-cache");


        UserProfile user = userManager.getRemoteUser();
        // Integer.parseInt throws NumberFormatException when the notification parameter is missing
        // or not a number, and this happens before any access check.
        Notification notification = notificationService.getThisNotification(Integer.parseInt(req.getParameter("notification")));
        boolean block = true;
        // block starts true, so a non-admin is refused unless the notification filters by project
        // and has a non-null target whose keys all pass currentUserCanEdit. With keys A and B
        // where only A is editable, allMatch is false and the request gets 403.
        if (!(user != null && AnnouncerHelper.isAdminUser(userManager))) {
            if (notification.getFilterProject()) {
                String pKey = notification.getTargetProject();
                if (pKey != null) {
                    // the user must be able to edit every ":KEY:" of the stored target
                    String[] pKeys = NotificationEndPoint.convertProjectKeysToArray(pKey);
                    // A null array blocks, while an empty array passes allMatch trivially and lets
                    // the user through.
                    block = pKeys == null || !Arrays.stream(pKeys).allMatch(licenseCounter::currentUserCanEdit);
                }
            }
        } else {
            block = false;
        }
        if (block) {
            res.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }


        Map<String, Object> context = new HashMap<>();
        List<NotificationUser> notificationUsers = Arrays.asList(notification.getNotificationUsers());

        // Asks for page 1 at 50 users per page, with no search term, limited to the accepted
        // status.
        Map<String, Object> usersMap = fetchUserDetails(notification, "accepted", 50, 1, "");

        List<UserReport> acceptedUsers = (List<UserReport>) usersMap.get("users");

        // Sorts by accepted date, newest first, with missing dates last: dates 2, null, 5 come out
        // as 5, 2, null.
        Collections.sort(acceptedUsers, Comparator.comparing(UserReport::getAcceptedDate,
                Comparator.nullsLast(Comparator.reverseOrder())));
        context.put("contextPath", req.getContextPath());
        // This length is the count of all users linked to the notification, not the number of
        // users on the page.
        context.put("acceptedUsersLength", notificationUsers.size());
        context.put("notificationId", notification.getID());
        context.put("users", acceptedUsers.stream().collect(Collectors.toList()));


        String template = "/templates/list-users.vm";

        res.setHeader("Content-Type", "text/plain");



        templateRenderer.render(template, context, res.getWriter());

    }


    @HtmlSafe
    public String format(Notification notification) {
        return formatService.formatThis(notification.getFormat(), AnnouncerHelper.handleVars(licenseCounter, notification.getHtml()));

    }
}
