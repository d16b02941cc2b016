/*
 * Serves pending notifications to the browser and records acknowledgements. Each GET endpoint
 * fetches the caller's notifications of one type from the notification service and keeps only
 * those that pass the project check in displayNotification against the optional target parameter.
 * The dialog endpoint then returns the first dialog-type match as a NotificationBean, and the
 * flags endpoint returns every match. The POST endpoint confirms one notification and reports the
 * outcome in a status map. Anonymous callers are identified through AnnouncerHelper.getAnonymousId
 * and get 403 when it yields nothing.
 */
package com.norsabex.rest;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.norsabex.AnnouncerHelper;
import com.norsabex.DisplayTypeHolder;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import com.norsabex.cache.NotificationCacheEntry;
import com.norsabex.format.FormatService;
import com.norsabex.licensecounters.LicenseCounter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/accept")
public class AcceptNotificationEndPoint
{

    private final UserManager userManager;
    private final NotificationService notificationService;
    private final LicenseCounter licenseCounter;
    private final FormatService formatService;

    @Inject
    public AcceptNotificationEndPoint(UserManager userManager, NotificationService notificationService,
                                      LicenseCounter licenseCounter, FormatService formatService) {
        this.userManager = userManager;
        this.notificationService = notificationService;
        this.licenseCounter = licenseCounter;
        this.formatService = formatService;
    }

    private static Logger logger = LoggerFactory.getLogger(AcceptNotificationEndPoint.class);

    @GET
    @Path("/dialog")
    @AnonymousSiteAccess
    @AnonymousAllowed
    public Response getNotificationForDialog(@Context HttpServletRequest req)
    {

        // Every response is private, no-cache and no-store with a one-second max age, so a
        // per-user result is not reused by browsers or proxies.
        final CacheControl control = new CacheControl();
        control.setMaxAge(1);
        control.setNoCache(true);
        control.setNoStore(true);
        control.setPrivate(true);

        // An empty target parameter counts as absent, and with no target, project-filtered
        // notifications are never shown.
        String target = null;
        if(req.getParameter("target") != null && !req.getParameter("target").equals("")) {
            target = req.getParameter("target");
        }

        List<NotificationCacheEntry> theNotifications = null;
        UserProfile user = userManager.getRemoteUser();
        if (user == null)
        {
            //Anonymous users are identified by their cookie.
            String sessionId = AnnouncerHelper.getAnonymousId(req);
            if (sessionId != null && !sessionId.equals(""))
            {
                theNotifications = notificationService.getAllNotificationsForAnonymous(sessionId,"dialog").getEntries();
            }
            else
            {
                return Response.status(403).build();
            }
        }
        else
        {
            theNotifications = notificationService.getAllNotificationsForUser(user,"dialog").getEntries();
        }

        if (theNotifications.size() == 0)
        {
            return Response.ok().cacheControl(control).build();  //no notifications, empty 200 response
        }
        NotificationCacheEntry theNotification = null;
        // Keeps the first matching dialog-type entry in service order. The loop does not stop
        // early, so later matches are examined but ignored.
        for (NotificationCacheEntry notification : theNotifications)
        {
            if (displayNotification(notification,target))
            {
                if (notification.getType().equals("dialog"))
                {
                    if (theNotification == null)
                    {
                        theNotification = notification;
                    }
                }
            }
        }

        if (theNotification == null)
        {
            return Response.ok().cacheControl(control).build();  //no notifications, empty 200 response
        }
        NotificationBean notificationBean = new NotificationBean();
        notificationBean.setTitle(theNotification.getTitle());
        notificationBean.setType(theNotification.getType());
        notificationBean.setDisplay(DisplayTypeHolder.getIconHtml(theNotification.getDisplayType()));
        notificationBean.setDelayButton(theNotification.getDelayButton());
        notificationBean.setResetButton(theNotification.isResetButton());
        notificationBean.setFilterProject(theNotification.getFilterProject());
        // The target project list and the group target are sent only when their filter flag is
        // set.
        if(theNotification.getFilterProject()) {
            notificationBean.setTargetProject(theNotification.getTargetProject());
        }

        notificationBean.setFilterGroups(theNotification.getFilterGroups());
        if(theNotification.getFilterGroups()) {
            notificationBean.setGroupTarget(theNotification.getGroupTarget());
        }

        // A missing HTML body is sent as empty contents. Otherwise variables are substituted
        // before formatting, in the same way as the banner's format method.
        if (theNotification.getHtml() == null) {
            notificationBean.setContents("");
        }
        else {
            notificationBean.setContents(formatService.formatThis(theNotification.getFormat(),AnnouncerHelper.handleVars(licenseCounter, theNotification.getHtml())));
        }

        // This assignment decides the display value the client receives. Any type other than 1, 2
        // or 3, such as 0, falls back to info.
        if (theNotification.getDisplayType() == 1) {
            notificationBean.setDisplay("warning");
        } else if (theNotification.getDisplayType() == 2) {
            notificationBean.setDisplay("info");
        } else if (theNotification.getDisplayType() == 3) {
            notificationBean.setDisplay("error");
        } else {
            notificationBean.setDisplay("info");
        }
        notificationBean.setCssClass(DisplayTypeHolder.getCss(theNotification.getDisplayType()));
        notificationBean.setButtonText(theNotification.getButtonText());
        notificationBean.setShowButton(theNotification.isShowButton());
        notificationBean.setIconHtml(DisplayTypeHolder.getIconHtml(theNotification.getDisplayType()));
        notificationBean.setID(theNotification.getID());
        return Response.ok(notificationBean).cacheControl(control).build();
    }

    @GET
    @Path("/flags")
    @AnonymousSiteAccess
    @AnonymousAllowed
    public Response getNotificationForFlags(@Context HttpServletRequest req)
    {

        final CacheControl control = new CacheControl();
        control.setMaxAge(1);
        control.setNoCache(true);
        control.setNoStore(true);
        control.setPrivate(true);

        String target = null;
        if(req.getParameter("target") != null && !req.getParameter("target").equals("")) {
            target = req.getParameter("target");
        }

        List<NotificationCacheEntry> theNotifications = null;
        UserProfile user = userManager.getRemoteUser();
        if (user == null)
        {
            //Anonymous users are identified by their cookie.
            String sessionId = AnnouncerHelper.getAnonymousId(req);
            if (sessionId != null && !sessionId.equals(""))
            {
                theNotifications = notificationService.getAllNotificationsForAnonymous(sessionId,"flag").getEntries();
            }
            else
            {
                return Response.status(403).build();
            }
        }
        else
        {
            theNotifications = notificationService.getAllNotificationsForUser(user,"flag").getEntries();
        }

        if (theNotifications.size() == 0)
        {
            return Response.ok().cacheControl(control).build();  //no notifications, empty 200 response
        }
        // Unlike the dialog endpoint, every displayable entry is returned and null entries are
        // skipped. If none pass the filter, the response is an empty JSON list, whereas an empty
        // service result gives an empty body.
        List<NotificationBean> notificationBeans = new ArrayList<>();
        for (NotificationCacheEntry theNotification : theNotifications){
            if (theNotification == null){
                continue;
            }
            if (displayNotification(theNotification,target)){
                NotificationBean notificationBean = new NotificationBean();
                notificationBean.setTitle(theNotification.getTitle());
                notificationBean.setDelayButton(theNotification.getDelayButton());
                notificationBean.setResetButton(theNotification.isResetButton());

                if (theNotification.getHtml() == null) {
                    notificationBean.setContents("");
                }
                else {
                    notificationBean.setContents(formatService.formatThis(theNotification.getFormat(), AnnouncerHelper.handleVars(licenseCounter, theNotification.getHtml())));
                }

                notificationBean.setCssClass(DisplayTypeHolder.getCss(theNotification.getDisplayType()));
                notificationBean.setButtonText(theNotification.getButtonText());
                notificationBean.setShowButton(theNotification.isShowButton());
                notificationBean.setID(theNotification.getID());
                notificationBean.setType(theNotification.getType());
                // Flags take their display value from the banner type, not from the
                // warning/info/error mapping used for dialogs.
                notificationBean.setDisplay(DisplayTypeHolder.getBannerType(theNotification.getDisplayType()));
                notificationBean.setIconHtml(DisplayTypeHolder.getIconHtml(theNotification.getDisplayType()));

                notificationBeans.add(notificationBean);
            }
        }
        return Response.ok(notificationBeans).cacheControl(control).build();
    }

    /**
     * Notifications without a project filter are always shown. With a filter, a null key hides
     * them, and a null target list shows them for any key. Otherwise the key must appear between
     * colons: for targets ":ABC:XYZ:", key "ABC" matches ":ABC:" while "AB" does not.
     */
    private boolean displayNotification(NotificationCacheEntry notification, String projectKey)
    {
        //Project-filtered notifications need a project key matching the target list
        if (notification.getFilterProject()){
            if (projectKey == null){
                return false;
            }
            else
            {
                if (notification.getTargetProject() == null)
                {
                    return true;
                }
                else
                {
                    return notification.getTargetProject().contains(":" + projectKey + ":");
                }
            }
        }
        return true;
    }


    @AnonymousSiteAccess
    @AnonymousAllowed
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/accept")
    public Response acceptNotification(@Context HttpServletRequest req, Map<String, Object> params)
    {

        // The JSON body must carry id as an integer for this unboxing cast.
        int id = (Integer) params.get("id");
        final CacheControl control = new CacheControl();
        control.setMaxAge(1);
        control.setNoCache(true);
        control.setNoStore(true);
        control.setPrivate(true);
        boolean proceedWithAcknowledgement;
        Map<String, String> status = new HashMap<>();
        // The status starts as failed and becomes success only when a confirmation call returns
        // true. The HTTP status stays 200 either way, except for the anonymous 403.
        status.put("status", "failed");
        long currTime = System.currentTimeMillis();
        // Dwell time is the milliseconds elapsed since loadTime, which must arrive as a string of
        // digits, or -1 when it is absent. For loadTime "1000" and a current time of 6000, it is
        // 5000.
        long dwellTime = -1;
        String startTime = (String) params.get("loadTime");
        if (startTime != null)
        {
            dwellTime = currTime - Long.parseLong(startTime);
        }
        UserProfile user = userManager.getRemoteUser();
        if (user == null)
        {
            // Anonymous confirmations skip the project and role checks that apply to logged-in
            // users below.
            String sessionId = AnnouncerHelper.getAnonymousId(req);
            if (sessionId == null || sessionId.equals(""))
            {
                return Response.status(403).build();
            }
            if (notificationService.confirmNotificationForAnonymous(id, sessionId, dwellTime))
            {
                status.put("status", "success");
            }
        }
        else
        {
            Notification notification = notificationService.getThisNotification(id);
            // For a project-filtered notification on Jira, the key parameter must appear as
            // ":key:" in the target list, and the user needs browse permission on that project. A
            // role filter with a non-empty role also requires membership in that project role.
            // This branch always returns, whether or not the confirmation succeeds.
            if ("JIRA".equals(licenseCounter.getApplicationType()) && notification.getFilterProject()) {
                String projectKey = params.get("key") != null ? params.get("key").toString() : "";
                if (notification.getTargetProject() != null && notification.getTargetProject().contains(":" + projectKey + ":")
                    && licenseCounter.doesUserHasBrowsePermissionOnProject(projectKey)){
                    proceedWithAcknowledgement = true;
                    if(notification.getFilterProjectRole() && StringUtils.isNotEmpty(notification.getTargetProjectRole())){
                       proceedWithAcknowledgement = licenseCounter.isUserInProjectRole(user,notification.getTargetProjectRole(), projectKey);
                    }
                    if(proceedWithAcknowledgement && notificationService.confirmNotificationForUser(id, user, dwellTime))
                    {
                        status.put("status", "success");
                    }
                }
                return Response.ok(status).cacheControl(control).build();
            }

            // Other notifications are confirmed directly. A service exception is logged and
            // reported as failed rather than as an error response.
            try {
                if (notificationService.confirmNotificationForUser(id, user, dwellTime)) {
                    status.put("status", "success");
                }
            } catch (Exception e){
                logger.error("Exception while acknowledging the notification",e);
            }
            return Response.ok(status).cacheControl(control).build();
        }

        // Reached only from the anonymous path.
        return Response.ok(status).cacheControl(control).build();



    }

}
