package com.norsabex.ao;

import com.atlassian.activeobjects.tx.Transactional;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.Preload;

/**
 * Joined to notifications through Notif2User rows.
 */
@Transactional
@Preload
public interface NotificationUser extends Entity {

    void setUser(String user);

    String getUser();
    void setUserKey(String userKey);

    /**
     * Appended to "jira.userkey/" to look up the cloud id during export.
     */
    String getUserKey();

    @ManyToMany(NotificationToNotificationUser.class)
    @Transactional
    Notification[] getNotifications();

}
