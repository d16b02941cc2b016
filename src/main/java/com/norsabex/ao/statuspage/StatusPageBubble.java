/*
 * ActiveObjects entity for table SP_BUBBLE that holds a config name, page and component together
 * with a status string, its start date and its last update date.
 */
package com.norsabex.ao.statuspage;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("SP_BUBBLE")
public interface StatusPageBubble extends Entity
{
    public String getConfigName();
    public void setConfigName(String configName);

    public String getPage();
    public void setPage(String page);

    public String getComponent();
    public void setComponent(String component);

    public Date getStartDate();
    public void setStartDate(Date date);

    public Date getUpdatedDate();
    public void setUpdatedDate(Date updatedDate);

    public String getStatus();
    public void setStatus( String status );
}
