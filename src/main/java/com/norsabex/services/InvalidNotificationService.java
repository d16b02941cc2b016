/*
 * Finds notification targets (projects, categories, roles, groups and users) that no longer exist.
 * Each method returns their names joined with commas.
 */
package com.norsabex.services;

import com.norsabex.ao.Notification;

public interface InvalidNotificationService {
    String getMissedTargetProjects(boolean filterProjects, String targetProjects);

    String getMissedTargetProjectCategories(Notification notification);

    String getMissedTargetProjectRoles(Notification notification);

    String getMissedTargetGroups(boolean filterGroups, String targetGroup);

    String getMissedTargetUsers(boolean filterUser, String targetUser);
}
