/*
 * ActiveObjects entity for table CONFIG_PROJECT that links one StatusPageConfig to a project by
 * storing the project's name, key and numeric id. StatusPageConfig's @OneToMany getProjects reads
 * these rows back.
 */
package com.norsabex.ao.statuspage;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Table;

@Table("CONFIG_PROJECT")
public interface ConfigToProject extends Entity {
    public String getProjectName();

    public void setProjectName(String projectName);

    public String getProjectKey();

    public void setProjectKey(String projectKey);

    public int getProjectId();

    public void setProjectId(int projectId);

    @Accessor("SP_CONFIG_")
    public StatusPageConfig getStatusPageConfig();

    @Mutator("SP_CONFIG_")
    public void setStatusPageConfig(StatusPageConfig statusPageConfig);
}
