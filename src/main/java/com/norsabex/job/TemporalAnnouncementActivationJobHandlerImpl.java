/*
 * Runs on each firing of the temporal activation job and passes every stored notification,
 * together with the current time, to NotificationService.handleNotificationStatus.
 */
package com.norsabex.job;

import com.atlassian.scheduler.compat.JobInfo;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemporalAnnouncementActivationJobHandlerImpl implements TemporalAnnouncementActivationJobHandler {

    private final Logger logger = LoggerFactory.getLogger(TemporalAnnouncementActivationJobHandlerImpl.class);
    private final NotificationService notificationService;
    private  boolean devMode =false;

    public TemporalAnnouncementActivationJobHandlerImpl(NotificationService notificationService) {
        this.notificationService = notificationService;

            devMode = false;


    }

    @Override
    public void execute(JobInfo jobInfo) {
        logger.info("Executing of temporal activation job for Announcer ");
        // One timestamp is taken for the whole run, so all notifications are checked against the
        // same instant.
        Date now = new Date();
        List<Notification> notifications = notificationService.getAllNotifications();
        // CollectionUtils.isEmpty is true for both a null and an empty list, so either one ends
        // the run with nothing handled.
        if (CollectionUtils.isEmpty(notifications)) {
            return;
        }

        for (Notification notification : notifications) {
            // Null entries are skipped so that one gap does not stop the rest from being handled.
            if (notification != null) {
                notificationService.handleNotificationStatus(notification, now);
            }
        }
    }
}
