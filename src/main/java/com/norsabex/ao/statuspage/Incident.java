/*
 * ActiveObjects entity for an incident. It holds a key and title of at most 255 characters each, a
 * boolean status, start and last-update dates, its StatusPageConfig, a Notification, and its
 * IncidentUpdate rows.
 */
package com.norsabex.ao.statuspage;

import com.norsabex.ao.Notification;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Implementation;
import net.java.ao.Mutator;
import net.java.ao.OneToMany;
import net.java.ao.schema.StringLength;

@Implementation(IncidentImpl.class)
public interface Incident extends Entity
{
    @StringLength(255)
    public String getKey();

    public void setKey(String key);

    @StringLength(255)
    public String getTitle();

    public void setTitle(String title);

    public boolean getStatus();

    public void setStatus(boolean status);

    @Accessor("SP_CONFIG_")
    public StatusPageConfig getStatusPageConfig();

    @Mutator("SP_CONFIG_")
    public void setStatusPageConfig(StatusPageConfig statusPageConfig);

    public Date getStartDate();

    public void setStartDate(Date startDate);

    public Date getUpdatedDate();

    public void setUpdatedDate(Date updatedDate);

    @OneToMany
    public IncidentUpdate[] getUpdates();

    public Notification getNotification();

    public void setNotification(Notification notification);
}
