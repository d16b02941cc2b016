/*
 * ActiveObjects entity for table INC_UPDATE that holds one dated update on an Incident, with a key
 * and status of at most 255 characters each.
 */
package com.norsabex.ao.statuspage;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("INC_UPDATE")
public interface IncidentUpdate extends Entity
{
    @StringLength(255)
    public String getKey();

    public void setKey(String key);

    @StringLength(255)
    public String getStatus();

    public void setStatus(String status);

    /**
     * A length of -1 makes ActiveObjects store the message without a length limit.
     */
    @StringLength(-1)
    public String getMessage();

    public void setMessage(String message);

    public Incident getIncident();

    public void setIncident(Incident incident);

    public Date getUpdateDate();

    public void setUpdateDate(Date updateDate);
}
