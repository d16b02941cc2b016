/*
 * Lets the logged-in user reset a notification so it is treated as not yet confirmed by them. The
 * POST body carries the notification id as a string, and the response is marked private and
 * uncacheable.
 */
package com.norsabex.rest;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.norsabex.ao.NotificationService;

import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/profile")
public class UserProfileEndPoint
{
    private final UserManager userManager;
    private final NotificationService notificationService;

    @Inject
    public UserProfileEndPoint(final UserManager userManager, final NotificationService notificationService)
    {
        this.userManager = userManager;
        this.notificationService = notificationService;
    }

    @Produces({"application/json"})
    @Consumes({"application/json"})
    @POST
    @Path("/reset")
    public Response resetNotification(@Context HttpServletRequest req, Map<String, String> data)
    {
        // The id arrives as a string in the JSON body; a missing or non-numeric value makes
        // parseInt throw before anything is changed.
        int id = Integer.parseInt(data.get("id"));
        CacheControl control = new CacheControl();
        control.setMaxAge(1);
        control.setNoCache(true);
        control.setNoStore(true);
        control.setPrivate(true);
        UserProfile user = userManager.getRemoteUser();
        // Anonymous callers change nothing but still get 200 with the same cache headers.
        if (user != null)
        {
            notificationService.unConfirmThisNotificationForUser(id, user);
        }
        return Response.ok().cacheControl(control).build();
    }
}
