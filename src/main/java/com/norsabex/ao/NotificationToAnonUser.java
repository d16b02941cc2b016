/*
 * Link entity stored in table Notif2Anon: each row ties one notification to one anonymous user and
 * carries that pair's dwell time as a nullable Long.
 */
package com.norsabex.ao;

import com.atlassian.activeobjects.tx.Transactional;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("Notif2Anon")
@Transactional
public interface NotificationToAnonUser extends Entity {

    void setNotification(Notification notification);

    Notification getNotification();

    void setAnonUser(AnonUser anonUser);

    AnonUser getAnonUser();

    void setDwellTime(Long dwellTime);

    Long getDwellTime();

}
