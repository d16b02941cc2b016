/*
 * Clears confirmations of reset-enabled notifications for a user each time Confluence publishes a
 * LoginEvent. afterPropertiesSet subscribes the bean to the event publisher and destroy
 * unsubscribes it, so handleLoginEvent runs only between those two calls. For each notification
 * that NotificationService returns as reset-enabled, it calls unConfirmThisNotificationForUser
 * with the profile looked up by the event's username.
 */
package com.norsabex.listeners;

import com.atlassian.confluence.event.events.security.LoginEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.user.UserManager;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class ConfluenceUserEventListener implements InitializingBean, DisposableBean {

    private static final Logger logger = Logger.getLogger(ConfluenceUserEventListener.class);
    private final NotificationService notificationService;
    private final UserManager userManager;
    private EventPublisher eventPublisher;
    private Class[] handledClasses = { LoginEvent.class };

    public ConfluenceUserEventListener(EventPublisher eventPublisher,
                                       NotificationService notificationService,
                                       UserManager userManager) {
        this.eventPublisher = eventPublisher;
        this.notificationService = notificationService;
        this.userManager = userManager;
    }

    @EventListener
    public void handleLoginEvent(LoginEvent event) {
        String username = event.getUsername();
        // The profile is resolved from the username string carried by the event. It appears in
        // this debug message and is looked up again for each notification.
        logger.debug(String.format("LoginEvent fired for username %s, Userprofile %s ", username, userManager.getUserProfile(username)));

        //get all notifications that have their reset_policy set
        List<Notification> notifications = notificationService.getAllResetEnabledNotifications();

        //unconfirm each of these notifications for this user
        notifications.forEach(notification -> {
            notificationService.unConfirmThisNotificationForUser(notification.getID(), userManager.getUserProfile(username));
        });
    }


    /**
     * Returns the array holding only LoginEvent.class; nothing in this class calls it.
     */
    public Class[] getHandledEventClasses() {
        return handledClasses;
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }
}
