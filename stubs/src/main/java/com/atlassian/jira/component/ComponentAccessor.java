// Stand-in for the Jira API: static access to the host's components, answered by the stand-in host.
package com.atlassian.jira.component;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.plugin.PluginAccessor;
import host.Registry;

public final class ComponentAccessor {
    private ComponentAccessor() {
    }

    public static <T> T getComponent(Class<T> type) {
        return Registry.get(type);
    }

    public static <T> T getComponentOfType(Class<T> type) {
        return Registry.get(type);
    }

    public static AvatarService getAvatarService() {
        return Registry.get(AvatarService.class);
    }

    public static UserManager getUserManager() {
        return Registry.get(UserManager.class);
    }

    public static GroupManager getGroupManager() {
        return Registry.get(GroupManager.class);
    }

    public static PermissionManager getPermissionManager() {
        return Registry.get(PermissionManager.class);
    }

    public static ProjectManager getProjectManager() {
        return Registry.get(ProjectManager.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return Registry.get(JiraAuthenticationContext.class);
    }

    public static MailQueue getMailQueue() {
        return Registry.get(MailQueue.class);
    }

    public static PluginAccessor getPluginAccessor() {
        return Registry.get(PluginAccessor.class);
    }

    public static ApplicationProperties getApplicationProperties() {
        return Registry.get(ApplicationProperties.class);
    }
}
