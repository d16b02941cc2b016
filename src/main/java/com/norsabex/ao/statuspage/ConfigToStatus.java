/*
 * ActiveObjects entity for table CONFIG_STATUS that holds one status string of at most 255
 * characters, tied to a StatusPageConfig whose getStatuses returns every row pointing at it.
 */
package com.norsabex.ao.statuspage;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("CONFIG_STATUS")
public interface ConfigToStatus extends Entity {
    @StringLength(255)
    public String getStatus();

    public void setStatus(String status);

    @Accessor("SP_CONFIG_")
    public StatusPageConfig getStatusPageConfig();

    @Mutator("SP_CONFIG_")
    public void setStatusPageConfig(StatusPageConfig statusPageConfig);
}
