/*
 * Runs the same 30-day purge of anonymous viewers as the compat handler, but as a scheduler
 * JobRunner. Any exception becomes a failed response instead of propagating. For each anonymous
 * notification, old viewers are summed for dwell time, deleted, and folded into the notification's
 * saved count and total dwell.
 */
package com.norsabex.job;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.norsabex.ao.AnonUser;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceAnonUserCleanJob implements JobRunner {
    private final Logger logger = LoggerFactory.getLogger(ConfluenceAnonUserCleanJob.class);
    private final NotificationService notificationService;

    public ConfluenceAnonUserCleanJob(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            logger.info("Executing of clean up job for Announcer ");

            // The cut-off is now minus 30 days. A viewer whose creation date falls before it is
            // purged, and one with no date is handed to setCreatedDate.
            int numDays = -30;
            Calendar cal = Calendar.getInstance();

            cal.add(Calendar.DATE, numDays);

            Date cutOffDate = cal.getTime();

            //find all notifications that have anon users
            for (Notification notification : getAllNotificationsWithAnon()) {
                long dwellTime = 0;
                int count = 0;

                //cycle through anon users, looking for those older than X days, and removing them
                for (AnonUser anonUser : notification.getAnonUsers()) {
                    if (anonUser.getCreated() == null) {
                        setCreatedDate(anonUser);
                    } else if (anonUser.getCreated().before(cutOffDate)) {
                        //get anon dwell time and total up
                        dwellTime += getDwellTimeForUser(notification, anonUser.getID());
                        count++;
                        removeAnonUser(notification, anonUser);
                        logger.debug("Cleaning up " + anonUser.getAnonId());
                    }
                }
                // Saves even when nothing was removed, adding zero to each total.
                updateNotificationCount(notification, count, dwellTime);
            }

            return JobRunnerResponse.success();
        } catch (Exception e) {
            e.printStackTrace();
            return JobRunnerResponse.failed(e);
        }
    }

    public List<Notification> getAllNotificationsWithAnon() {
        List<Notification> notifications = new ArrayList<>();

        for (Notification notification : notificationService.getAllNotifications()) {
            if (notification.getAnonymous()) {
                notifications.add(notification);
            }
        }
        return notifications;
    }

    public long getDwellTimeForUser(Notification notification, int anonId) {
        return notificationService.getAnonDwellTime(notification.getID(), anonId);
    }

    /**
     * Null stored values start at zero. For example, a notification with numAnon 3 and total dwell
     * 500 that loses 2 viewers with 40 dwell each is saved as 5 and 580.
     */
    public void updateNotificationCount(Notification notification, int num, long dwell) {
        Integer currNumber = notification.getNumAnon();
        if (currNumber == null) currNumber = 0;
        currNumber += num;
        Long dwellTime = notification.getTotalAnonDwell();
        if (dwellTime == null) dwellTime = 0L;
        dwellTime += dwell;

        notification.setNumAnon(currNumber);
        notification.setTotalAnonDwell(dwellTime);
        notificationService.saveNotification(notification);

    }

    public void removeAnonUser(Notification notification, AnonUser anonUser) {
        notificationService.deleteAnonUser(notification.getID(), anonUser.getAnonId());
    }

    public void setCreatedDate(AnonUser anonUser) {
        notificationService.getNotificationAnon(anonUser.getAnonId());
    }

}
