/*
 * Renders a per-notification activity report: how many anonymous and signed-in users saw an
 * announcement, and their average dwell time. doGet first decides access. Administrators may open
 * any report, while other signed-in users need edit rights on every project that a
 * project-filtered notification targets. It then loads the notification named by the id parameter
 * and totals counts and dwell times from NotificationService. It renders the activity-report
 * template with this servlet passed in as a helper for its public methods.
 */
package com.norsabex.servlets;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.norsabex.AnnouncerHelper;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import com.norsabex.ao.NotificationToNotificationUser;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.rest.NotificationBean;
import com.norsabex.rest.NotificationEndPoint;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The annotation lets requests reach the servlet without a login, but doGet still shows the report
 * only to a signed-in user.
 */
@AnonymousSiteAccess
public class ActivityReportServlet extends HttpServlet
{

    private final NotificationService notificationService;
    private final UserManager userManager;
    private final LicenseCounter licenseCounter;
    private final TemplateRenderer templateRenderer;
    private final ApplicationProperties applicationProperties;
    private final Logger logger = LoggerFactory.getLogger(ActivityReportServlet.class);

    public ActivityReportServlet(NotificationService notificationService, UserManager userManager, LicenseCounter licenseCounter, TemplateRenderer templateRenderer, ApplicationProperties applicationProperties)
    {
        this.notificationService = notificationService;
        this.userManager = userManager;
        this.licenseCounter = licenseCounter;
        this.templateRenderer = templateRenderer;
        this.applicationProperties = applicationProperties;
    }


    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        response.setContentType("text/html");
        // Access is denied by default; only the admin check or the project edit check below clears
        // it.
        boolean block = true;
        UserProfile currUser = userManager.getRemoteUser();

        if (currUser != null && AnnouncerHelper.isAdminUser(userManager))
        {
            block = false;
        }
        else if (currUser != null)
        {
            // A missing or non-numeric id makes Integer.parseInt throw NumberFormatException,
            // which propagates out of doGet.
            int id = Integer.parseInt(request.getParameter("id"));
            Notification theNotification = notificationService.getThisNotification(id);
            // Non-admins can only reach notifications that are filtered by project and have a
            // target. A missing notification keeps the request blocked, so they see the access
            // page rather than a 404.
            if (theNotification != null && theNotification.getFilterProject() && theNotification.getTargetProject() != null)
            {
                String pKey = theNotification.getTargetProject();
                if (pKey != null)
                {
                    // The stored target holds each key as ":KEY:", and the user must be able to
                    // edit every one. For example, ":ABC::DEF:" checks "ABC" and "DEF".
                    String[] pKeys = NotificationEndPoint.convertProjectKeysToArray(pKey);
                    if (pKeys != null && Arrays.stream(pKeys).allMatch(licenseCounter::currentUserCanEdit))
                    {
                        block = false;
                    }
                }
            }
        }

        if (!block)
        {
            // The id is parsed and the notification loaded again because the admin path never
            // looked it up.
            int id = Integer.parseInt(request.getParameter("id"));
            Notification theNotification = notificationService.getThisNotification(id);

            // Only an admin can reach this with an unknown id, since the project path required the
            // notification to exist at its first lookup.
            if (theNotification == null)
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            int numAnonUsers = 0;
            int numRealUsers = 0;
            long totalRealDwellTime = 0;
            long totalAnonDwellTime = notificationService.getTotalAnonDwellTime(theNotification.getID());
            // The anonymous count adds the stored numAnon, treated as 0 when null, to the length
            // of the anonymous user array; numAnon 3 with 2 entries gives 5.
            if (theNotification.getNumAnon() != null)
            {
                numAnonUsers = theNotification.getNumAnon();
            }
            numAnonUsers += theNotification.getAnonUsers().length;

            // Every user link counts toward numRealUsers even when its dwell time is null, so
            // links with 4000 and null give a total of 4000 over 2 users.
            for (NotificationToNotificationUser notificationToNotificationUser : notificationService.getNotificationToUser(theNotification.getID()))
            {
                if (notificationToNotificationUser.getDwellTime() != null)
                {
                    totalRealDwellTime += notificationToNotificationUser.getDwellTime();
                }
                numRealUsers++;
            }
            float averageAnonDwellTime = 0;
            if (numAnonUsers > 0)
            {
                // Both operands are long, so the quotient is whole before it becomes a float: 5000
                // over 3 gives 1666.
                averageAnonDwellTime = totalAnonDwellTime / numAnonUsers;
            }
            float averageUserDwellTime = 0;
            if (numRealUsers > 0)
            {
                averageUserDwellTime = totalRealDwellTime / numRealUsers;
            }

            Map<String, Object> context = new HashMap<String, Object>();
            if ("CONFLUENCE".equals(licenseCounter.getApplicationType()))
            {
                context.put("displayHeader", false);
            }
            else
            {
                context.put("displayHeader", true);
            }

            DecimalFormat format = new DecimalFormat("0.00");

            // Averages are divided by 1000 and formatted with two decimals, so 1666 becomes
            // "1.67".
            context.put("averageAnonDwellTime", format.format(averageAnonDwellTime / 1000));
            context.put("averageUserDwellTime", format.format(averageUserDwellTime / 1000));
            context.put("totalAnonUsers", numAnonUsers);
            context.put("totalUserUsers", numRealUsers);
            // The template calls back into escapeEcmaScript, getUser and getDecorator through this
            // helper.
            context.put("helper", this);
            context.put("targetingUsers", theNotification.getFilterUser());
            context.put("notification", new NotificationBean(notificationService.getThisNotification(id)));
            context.put("product", licenseCounter.getApplicationType());
            // Only the path is built and handed to the template. The name joins title and ID, so
            // title "Outage" with ID 7 gives notification_report_Outage_7.csv under the
            // announcer_report_export folder of the home directory.
            String exportedFileDirectory = applicationProperties.getHomeDirectory().getAbsolutePath() + "/announcer_report_export/";
            String fileName = "notification_report_" + theNotification.getTitle() + "_" + theNotification.getID() + ".csv";


            String exportedFilePath = exportedFileDirectory.concat(fileName);
            context.put("exportedFilePath", exportedFilePath);
            // getRemoteUser is non-null here because both ways of clearing block required a
            // signed-in user.
            context.put("currentUserEmail", userManager.getRemoteUser().getEmail());
            render("/templates/activity-report.vm", context, response);
        }
        else
        {
            // Blocked requests get the administrator-only message, including signed-in users who
            // lack project rights.
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("message", "The user that you're currently logged in as is not an administrator. This page is limited to administrator access.");
            response.setContentType("text/html");
            render("/templates/security-breach.vm", context, response);
        }
    }

    public String escapeEcmaScript(String stringToEscape)
    {
        return AnnouncerHelper.escapeEcmaScript(stringToEscape);
    }

    public UserProfile getUser(String user)
    {
        return userManager.getUserProfile(user);
    }

    /**
     * The general decorator is used in Confluence and the admin decorator in every other product.
     */
    public String getDecorator()
    {
        if ("CONFLUENCE".equals(licenseCounter.getApplicationType()))
        {
            return "atl.general";
        }
        else
        {
            return "atl.admin";
        }
    }

    /**
     * Writes through response.getWriter, so the content type must already be set, as doGet does
     * first.
     */
    protected void render(String template, Map<String, Object> context, HttpServletResponse response) throws IOException
    {
        templateRenderer.render(template, context, response.getWriter());
    }


}
