/*
 * Serves the same notification handlers as NotificationEndPoint under the /project-admin path,
 * with web sudo not required for them. It adds no methods of its own, and its constructor only
 * forwards the eight injected services to the parent class in the order it receives them.
 */
package com.norsabex.rest;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoNotRequired;
import com.norsabex.analytics.AnnouncerAnalytics;
import com.norsabex.ao.AnnouncerDataService;
import com.norsabex.ao.NotificationService;
import com.norsabex.job.RecurringAnnouncementScheduler;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.services.InvalidNotificationServiceImpl;
import com.norsabex.services.TokenChangeService;

import javax.inject.Inject;
import javax.ws.rs.Path;

@Path("/project-admin")
@WebSudoNotRequired
public class ProjectNotificationEndPoint extends NotificationEndPoint
{
    @Inject
    public ProjectNotificationEndPoint(final NotificationService notificationService,
                                       UserManager userManager,
                                       final LicenseCounter licenseCounter,
                                       final AnnouncerAnalytics announcerAnalytics,
                                       RecurringAnnouncementScheduler recurringAnnouncementScheduler,
                                       AnnouncerDataService announcerDataService,
                                       TokenChangeService tokenChangeService,
                                       InvalidNotificationServiceImpl invalidNotificationService)
    {
        // The parent class keeps all eight services, so every handler here runs the parent's code
        // unchanged.
        super(notificationService, userManager, licenseCounter, announcerAnalytics, recurringAnnouncementScheduler, announcerDataService, tokenChangeService, invalidNotificationService);
    }
}
