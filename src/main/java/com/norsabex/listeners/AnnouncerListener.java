/*
 * Reports plugin lifecycle and license activity to AnnouncerAnalytics. When one of the announcer
 * plugins is enabled, it also fills in null flags on stored notifications before counting them for
 * the install report. The constructor registers with the license event registry, and
 * afterPropertiesSet registers with the event publisher. onPluginEnabled reads all notifications
 * once, passes them through runUpgradeTasks, and then counts from that same in-memory list.
 * destroy posts the uninstall event and then removes both registrations.
 */
package com.norsabex.listeners;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseUpdatedEvent;
import com.norsabex.analytics.AnnouncerAnalytics;
import com.norsabex.analytics.EventType;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class AnnouncerListener implements InitializingBean, DisposableBean {
    private final EventPublisher eventPublisher;
    private final AnnouncerAnalytics announcerAnalytics;
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;
    private static final Logger logger = LoggerFactory.getLogger(AnnouncerListener.class);
    private final NotificationService notificationService;

    public AnnouncerListener(EventPublisher eventPublisher,
                                AnnouncerAnalytics announcerAnalytics,
                                PluginLicenseEventRegistry pluginLicenseEventRegistry,
                             NotificationService notificationService) {
        this.eventPublisher = eventPublisher;
        this.announcerAnalytics = announcerAnalytics;
        this.notificationService = notificationService;


        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
        // Registration with the license registry happens here rather than in afterPropertiesSet;
        // destroy is the matching unregister.
        this.pluginLicenseEventRegistry.register(this);
    }

    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event) {

        final Plugin plugin = event.getPlugin();
        // Only enabling one of these three plugin keys produces the report; enabling any other
        // plugin is ignored.
        if ("com.norsabex.atl-announcer-confluence".equals(plugin.getKey())
                || "com.norsabex.atl-announcer-jira".equals(plugin.getKey())
                || "com.norsabex.atl-announcer-stash".equals(plugin.getKey())) {
            // Every counter starts at 0, so an empty or null notification list still posts an
            // INSTALL event with all eight keys present.
            final Map<String, Object> eventDataMap = initializeEventDataMap();

            List<Notification> allNotifications = notificationService.getAllNotifications();
            if (CollectionUtils.isNotEmpty(allNotifications)) {
                // Upgrade tasks run before counting, so the counted objects already hold false
                // instead of null for the filled-in flags.
                runUpgradeTasks(allNotifications);

                // Collectors.counting yields Long values, which replace the Integer zeros put in
                // by initializeEventDataMap.
                eventDataMap.put("allNotificationsCount", allNotifications.stream().collect(Collectors.counting()));
                // Active and inactive are counted separately, so a null active flag falls into
                // neither. For example, 5 notifications with 3 active, 1 inactive and 1 null give
                // counts of 5, 3 and 1.
                eventDataMap.put("activeNotificationsCount", allNotifications.stream().filter(notification -> BooleanUtils.isTrue(notification.getActive())).collect(Collectors.counting()));
                eventDataMap.put("inActiveNotificationsCount", allNotifications.stream().filter(notification -> BooleanUtils.isFalse(notification.getActive())).collect(Collectors.counting()));
                eventDataMap.put("dateRestrictedNotificationsCount", allNotifications.stream().filter(notification -> BooleanUtils.isTrue(notification.getDateRestrict())).collect(Collectors.counting()));

                // Matching ignores case, so "Banner" also counts. The type "intercept" is reported
                // under the full-page key, and a type outside these four names shows up only in
                // the total.
                eventDataMap.put("bannerTypeNotificationsCount", allNotifications.stream().filter(notification -> notification.getType().equalsIgnoreCase("banner")).collect(Collectors.counting()));
                eventDataMap.put("fullpageTypeNotificationsCount", allNotifications.stream().filter(notification -> notification.getType().equalsIgnoreCase("intercept")).collect(Collectors.counting()));
                eventDataMap.put("flagTypeNotificationsCount", allNotifications.stream().filter(notification -> notification.getType().equalsIgnoreCase("flag")).collect(Collectors.counting()));
                eventDataMap.put("dialogTypeNotificationsCount", allNotifications.stream().filter(notification -> notification.getType().equalsIgnoreCase("dialog")).collect(Collectors.counting()));
            }
            // This is posted whether or not any notifications exist. Unlike in the license
            // handlers, an exception from this call is not caught here.
            announcerAnalytics.postEventInfo(EventType.INSTALL, eventDataMap);
        }
    }

    /**
     * Replaces null dateRestrict, tempActive and recurringWeeklyType with false. A notification is
     * saved only when at least one of them was null, so a later enable with no nulls left writes
     * nothing.
     */
    private void runUpgradeTasks(List<Notification> notifications) {
        for (Notification notification : notifications) {

            boolean shouldPersist=false;
            if (notification.getDateRestrict() == null){
                notification.setDateRestrict(false);
                shouldPersist=true;
            }
            if (notification.getTempActive() == null){
                notification.setTempActive(false);
                shouldPersist=true;
            }
            if (notification.getRecurringWeeklyType() == null){
                notification.setRecurringWeeklyType(false);
                shouldPersist=true;
            }
            if (shouldPersist){
                notificationService.saveNotification(notification);
            }
        }
    }

    private Map<String, Object> initializeEventDataMap() {
        final Map<String, Object> eventDataMap = new WeakHashMap<>();

        eventDataMap.put("allNotificationsCount", 0);                   //All notifications in the system
        eventDataMap.put("activeNotificationsCount", 0);                //All active notifications in the system
        eventDataMap.put("inActiveNotificationsCount", 0);              //All in-active notifications in the system
        eventDataMap.put("dateRestrictedNotificationsCount", 0);        //All date restricted in the system

        eventDataMap.put("bannerTypeNotificationsCount", 0);            //Number of banner notifications
        eventDataMap.put("fullpageTypeNotificationsCount", 0);          //Number of Full page notifications
        eventDataMap.put("flagTypeNotificationsCount", 0);              //Number of Flag notifications
        eventDataMap.put("dialogTypeNotificationsCount", 0);            //Number of dialog notifications
        return eventDataMap;
    }

    @EventListener
    public void onPluginLicenseAddedEvent(PluginLicenseAddedEvent pluginLicenseAddedEvent) {
        try {
            // A failed analytics post is logged at debug level and goes no further than this
            // method.
            announcerAnalytics.postEventInfo(EventType.LICENSE_ADDED);
        }catch (Exception exception){
            logger.debug("Error while posting analytics data: ",exception);
        }
    }

    @EventListener
    public void onPluginLicenseUpdatedEvent(PluginLicenseUpdatedEvent pluginLicenseUpdatedEvent) {
        try {
            // Handled the same way as the added-license case, with LICENSE_UPDATED as the event
            // type.
            announcerAnalytics.postEventInfo(EventType.LICENSE_UPDATED);
        }catch (Exception exception){
            logger.debug("Error while posting analytics data: ",exception);
        }
    }

    @Override
    public void destroy() throws Exception {
        // Posting comes before unregistering. Both unregisters run even when the post throws.
        try {
            announcerAnalytics.postEventInfo(EventType.UNINSTALL);
        } finally {
            eventPublisher.unregister(this);
            pluginLicenseEventRegistry.unregister(this);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Subscribes this bean to the event publisher once Spring has set it up; destroy removes
        // the subscription.
        eventPublisher.register(this);
    }

}
