package com.norsabex.job;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies time-based state changes to every notification. All notifications are passed to
 * handleNotificationStatus together with one timestamp taken at the start of the run. An empty or
 * null list is a success. An exception from any notification aborts the rest of the run and
 * returns a failed response.
 */
public class ConfluenceTemporalAnnouncementJob implements JobRunner {
    private final Logger logger = LoggerFactory.getLogger(ConfluenceTemporalAnnouncementJob.class);
    private final NotificationService notificationService;


    public ConfluenceTemporalAnnouncementJob(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            // Captured once, so every notification in this run is judged against the same instant,
            // however long the loop takes.
            Date now = new Date();

            List<Notification> notifications = notificationService.getAllNotifications();
            // Treats both a null list and an empty list as nothing to do.
            if (CollectionUtils.isEmpty(notifications)) {
                return JobRunnerResponse.success();
            }
            for (Notification notification : notifications) {
                // Null entries are skipped rather than passed on to the service.
                if (notification != null) {
                    notificationService.handleNotificationStatus(notification, now);
                }
            }
            return JobRunnerResponse.success();
        } catch (Exception e) {
            e.printStackTrace();
            return JobRunnerResponse.failed(e);
        }
    }
}
