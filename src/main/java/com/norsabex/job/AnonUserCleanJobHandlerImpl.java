/*
 * Purges anonymous viewers more than 30 days old from every notification marked anonymous. Before
 * a viewer is deleted, its stored dwell time is read. The deleted viewers' count and dwell time
 * are then added to the notification's running totals and saved, so the totals outlive the rows.
 * Viewers with no creation date are passed to setCreatedDate and are kept.
 */
package com.norsabex.job;

import com.atlassian.scheduler.compat.JobInfo;
import com.norsabex.ao.AnonUser;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnonUserCleanJobHandlerImpl implements AnonUserCleanJobHandler {
    private final Logger logger = LoggerFactory.getLogger(AnonUserCleanJobHandlerImpl.class);
    private final NotificationService notificationService;

    public AnonUserCleanJobHandlerImpl(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @Override
    public void execute(JobInfo jobInfo) {
        logger.info("Executing of clean up job for Announcer ");

        // The cut-off is the current moment minus 30 calendar days, at the same time of day. A
        // viewer created 31 days ago is removed, and one created 29 days ago is kept.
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
                // A viewer with no date is neither counted nor removed in this run.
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
            // Runs for every anonymous notification, even when count is 0. In that case it adds
            // zero and saves the notification again.
            updateNotificationCount(notification, count, dwellTime);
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
     * Null stored totals count as zero. For example, numAnon 5 with 2 removed becomes 7, and a
     * null total dwell plus 1200 becomes 1200.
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
