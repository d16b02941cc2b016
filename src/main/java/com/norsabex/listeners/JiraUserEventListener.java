/*
 * Clears confirmations of reset-enabled notifications for a Jira user on login, following the same
 * steps as the Confluence and Bitbucket listeners. handleEvent accepts any UserEvent once
 * afterPropertiesSet has subscribed the bean, and destroy removes that subscription.
 */
package com.norsabex.listeners;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.user.LoginEvent;
import com.atlassian.jira.event.user.UserEvent;
import com.atlassian.sal.api.user.UserManager;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class JiraUserEventListener implements InitializingBean, DisposableBean {
    private static final Logger logger = Logger.getLogger(JiraUserEventListener.class);
    private final NotificationService notificationService;
    private EventPublisher eventPublisher;
    private Class[] handledClasses = {LoginEvent.class};
    private final UserManager userManager;


    public JiraUserEventListener(EventPublisher eventPublisher,
                                 NotificationService notificationService,
                                 UserManager userManager) {
        this.eventPublisher = eventPublisher;
        this.notificationService = notificationService;
        this.userManager = userManager;
    }

    @EventListener
    public void handleEvent(UserEvent event) {
        // Only LoginEvent instances are acted on; every other UserEvent subtype passes through
        // with no effect.
        if (event instanceof LoginEvent)
        {
            // The username comes from the event's user object. The SAL profile is looked up from
            // it for the log line and again for each notification.
            String username = event.getUser().getUsername();
            logger.debug(String.format("LoginEvent fired for username %s, Userprofile %s ", username, userManager.getUserProfile(username)));
            List<Notification> notifications=notificationService.getAllResetEnabledNotifications();

            //unconfirm each of these notifications for this user
            notifications.forEach(notification -> {
                notificationService.unConfirmThisNotificationForUser(notification.getID(), userManager.getUserProfile(username));
            });
        }
    }


    /**
     * Returns the array holding only LoginEvent.class; nothing in this class reads it.
     */
    public Class[] getHandledEventClasses()
    {
        return handledClasses;
    }

    @Override
    public void destroy() throws Exception
    {
        eventPublisher.unregister(this);
    }

    public void afterPropertiesSet() throws Exception
    {
        eventPublisher.register(this);
    }
}
