/*
 * Supplies a web panel's context with a "notifications" entry: the logged-in user's confirmed
 * notifications from the notification service, or an empty list for anonymous visitors. The
 * incoming context map is modified in place and returned, and init ignores its parameters.
 */
package com.norsabex.panels;

import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.norsabex.ao.NotificationService;

import java.util.ArrayList;
import java.util.Map;

public class MyNotificationsContextProvider implements ContextProvider
{
    private final UserManager userManager;
    private final NotificationService notificationService;

    public MyNotificationsContextProvider(
            NotificationService notificationService,
            UserManager userManager)
    {
        this.notificationService=notificationService;
        this.userManager = userManager;
    }
    public void init(Map<String, String> params){

    }
    @Override
    public Map<String, Object> getContextMap(Map<String, Object> context)
    {
        UserProfile user = userManager.getRemoteUser();
        // Anonymous visitors still get the key, holding an empty list, so the entry is always
        // present.
        if (user != null)
        {
            context.put("notifications", notificationService.getAllConfirmedNotificationsForUser(user));
        }
        else
        {
            context.put("notifications", new ArrayList<>());
        }
        return context;
    }
}
