/*
 * Declares the ActiveObjects entity for an anonymous visitor: a string anon id, a creation date,
 * and its notifications reached through Notif2Anon link rows.
 */
package com.norsabex.ao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;

@Transactional
public interface AnonUser extends Entity {

    void setAnonId(String anonId);

    String getAnonId();

    Date getCreated();

    void setCreated(Date created);

    @ManyToMany(NotificationToAnonUser.class)
    Notification[] getNotifications();

}
