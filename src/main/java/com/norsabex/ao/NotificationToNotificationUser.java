/*
 * Link entity stored in table Notif2User: each row ties one notification to one user and holds a
 * dwell time and an accept date. The export's join query reads these rows, and a null dwell time
 * in any of them drops that notification's "ackUsers".
 */
package com.norsabex.ao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Table("Notif2User")
@Preload
@Transactional
public interface NotificationToNotificationUser extends Entity {
    void setNotification(Notification notification);

    Notification getNotification();

    void setNotificationUser(NotificationUser notificationUser);

    NotificationUser getNotificationUser();

    void setDwellTime(Long dwellTime);

    Long getDwellTime();

    void setAcceptDate(Date acceptDate);

    Date getAcceptDate();
}
