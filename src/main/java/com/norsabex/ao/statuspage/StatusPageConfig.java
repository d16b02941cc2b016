/*
 * ActiveObjects entity for table SP_CONFIG that holds one status-page setup. It stores a title,
 * description, page, announcement and notification types, active and filter flags, a target group,
 * polling cron text and a weight. Its ConfigToStatus and ConfigToProject children are reached
 * through the two @OneToMany getters.
 */
package com.norsabex.ao.statuspage;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

@Table("SP_CONFIG")
public interface StatusPageConfig extends Entity
{
    public String getAnnouncementType();
    public void setAnnouncementType(String announcementType);

    public void setNotificationType(int notificationType);

    public int getNotificationType();

    public String getTitle();
    public void setTitle(String title);

    public String getDescription();
    public void setDescription(String description);

    public boolean getActive();
    public void setActive(boolean active);
    
    public boolean getFilterProjects();
    public void setFilterProjects(boolean filterProjects);
    
    public boolean getFilterGroups();
    public void setFilterGroups(boolean filterGroups);

    public void setPage(String page);

    public String getPage();

    /**
     * Returns every ConfigToStatus row whose SP_CONFIG_ link points at this config.
     */
    @OneToMany
    public ConfigToStatus[] getStatuses();

    @OneToMany
    public ConfigToProject[] getProjects();

    public String getGroup();
    public void setGroup(String group);

    public String getPollingCron();
    public void setPollingCron(String pollingCron);

    public Integer getWeight();
    public void setWeight(int weight );

	public String getEOL();
	public void setEOL(String eol);
}
