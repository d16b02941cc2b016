/*
 * Each method first returns null when its filter flag is off, when the notification is null, or
 * when the target text is blank. It then splits the target text, asks LicenseCounter about each
 * entry, and joins the entries not found with commas. An empty result is also returned as null, so
 * null means nothing to report in every case. Only the user check logs what it finds.
 */
package com.norsabex.services;

import com.google.common.collect.Lists;
import com.norsabex.ao.Notification;
import com.norsabex.licensecounters.LicenseCounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvalidNotificationServiceImpl implements InvalidNotificationService {

    private final LicenseCounter licenseCounter;
    private static final Logger logger = LoggerFactory.getLogger(InvalidNotificationServiceImpl.class);

    public InvalidNotificationServiceImpl(LicenseCounter licenseCounter) {
        this.licenseCounter = licenseCounter;
    }

    @Override
    public String getMissedTargetProjects(boolean filterProject, String targetProject) {

        // On a primitive boolean, isNotTrue is simply a negation.
        if (BooleanUtils.isNotTrue(filterProject)) {
            return null;
        }

        String projectKeys = targetProject;
        // The values ":Not Set:" and a bare "::" are treated as no projects chosen.
        if (StringUtils.isBlank(projectKeys) || ":Not Set:".equals(projectKeys) || "::".equals(projectKeys)) {
            return null;
        }
        List<String> missingProjects = new ArrayList<>();
        // A value such as ":ABC::DEF:" splits on "::" into ":ABC" and "DEF:". Stripping the colons
        // then leaves "ABC" and "DEF".
        if (projectKeys.contains("::")) {
            List<String> keys = Arrays.asList(projectKeys.split("::"));
            // The list from Arrays.asList has a fixed size but allows set, so the keys are cleaned
            // in place through the iterator.
            ListIterator<String> i = keys.listIterator();
            while (i.hasNext()) {
                i.set(i.next().replace(":", ""));
            }
            for (String key : keys) {
                // A leading "::" yields an empty first piece, which is skipped rather than looked
                // up.
                if (StringUtils.isEmpty(key)) {
                    continue;
                }
                //Collect targeted projects that no longer exist
                if (licenseCounter.projectDoesNotExist(key)) {
                    missingProjects.add(key);
                }
            }
        } else {
            // A single key such as ":ABC:" loses its colons and is checked alone.
            projectKeys = projectKeys.replace(":", "");
            //Collect targeted project if it no longer exists
            if (licenseCounter.projectDoesNotExist(projectKeys)) {
                missingProjects.add(projectKeys);
            }
        }
        if (missingProjects.isEmpty()) {
            return null;
        } else {
            return StringUtils.join(missingProjects, ",");
        }

    }

    @Override
    public String getMissedTargetProjectCategories(Notification notification) {

        if (notification == null) {
            return null;
        }

        if (!notification.getFilterCategory()) {
            return null;
        }

        String categories = notification.getTargetCategories();
        if (StringUtils.isBlank(categories)) {
            return null;
        }
        // Names are split on commas without trimming and matched exactly against the available
        // list. So "A, B" looks up " B", leading space included.
        List<String> targetedCategories = Arrays.asList(categories.split(","));
        List<String> availableCategories = licenseCounter.getAllCategories();

        List<String> missingCategories = targetedCategories.stream().filter(c -> !availableCategories.contains(c))
                .collect(Collectors.toList());
        if (missingCategories.isEmpty()) return null;

        return StringUtils.join(missingCategories, ",");
    }

    @Override
    public String getMissedTargetProjectRoles(Notification notification) {

        if (notification == null) {
            return null;
        }
        if (!notification.getFilterProjectRole()) {
            return null;
        }
        String targetProjectRoles = notification.getTargetProjectRole();
        if (StringUtils.isBlank(targetProjectRoles)) {
            return null;
        }
        // Roles are matched by exact string, as categories are.
        String[] targetedRoles = targetProjectRoles.split(",");
        List<String> missingProjectRoles = new ArrayList<>();
        List<String> availableProjectRoles = licenseCounter.getAllProjectRoles();
        for (String role : targetedRoles) {
            if (!availableProjectRoles.contains(role)) {
                missingProjectRoles.add(role);
            }
        }
        if (missingProjectRoles.isEmpty()) return null;

        return StringUtils.join(missingProjectRoles, ",");
    }

    @Override
    public String getMissedTargetGroups(boolean filterGroups, String targetGroup) {

        if (BooleanUtils.isNotTrue(filterGroups)) {
            return null;
        }

        if (StringUtils.isBlank(targetGroup)) {
            return null;
        }
        List<String> missedGroups = Lists.newArrayList();
        String[] groups = targetGroup.split(",");
        for (String group : groups) {
            if (!licenseCounter.isGroupExists(group)) {
                missedGroups.add(group);
            }
        }
        if (missedGroups.isEmpty()) return null;

        return StringUtils.join(missedGroups, ",");
    }

    @Override
    public String getMissedTargetUsers(boolean filterUser, String targetUser) {

        if (BooleanUtils.isNotTrue(filterUser) || StringUtils.isBlank(targetUser)) {
            return null;
        }
        List<String> missedUsers = new ArrayList<>();
        String[] users = targetUser.split(",");

        for (String user : users) {
            // The trimmed second colon-separated part is the name looked up, so "id: someuser"
            // checks "someuser". Entries without a colon are skipped.
            String[] userParts = user.split(":");
            if (userParts.length > 1) {
                String userName = userParts[1].trim();
                //Collect targeted users that no longer exist
                if (!licenseCounter.isUserExists(userName)) {
                    logger.debug("Missed Targeted Users: User " + userName + " no longer exists.");
                    // The whole original entry is reported, prefix included, not just the name.
                    missedUsers.add(user);
                }
            }
        }
        if (missedUsers.isEmpty()) return null;
        return StringUtils.join(missedUsers, ",");
    }
}
