/*
 * Upgrade task with build number 3 that fills in defaults on every notification: a missing target
 * project becomes "::", a missing group target becomes an empty string, and each notification is
 * saved.
 */
package com.norsabex.upgrades;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class TargetProjectAndTargetGroupUpgradeTask implements PluginUpgradeTask {
	private final NotificationService notificationService;

	public TargetProjectAndTargetGroupUpgradeTask(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	@Override
	public int getBuildNumber() {
		return 3;
	}

	@Override
	public String getShortDescription() {
		return "Sets target project to '::' if it is NULL";
	}

	@Override
	public Collection<Message> doUpgrade() throws Exception {
		List<Notification> notifications = notificationService.getAllNotifications();
		for (Notification notification : notifications) {
			if (notification.getTargetProject() == null) {
				// "::" is an empty colon-delimited project list. The ":KEY:" test in
				// EnhancePullRequest never matches it, so a project-filtered notification with
				// this value applies to no project.
				notification.setTargetProject("::");
			}
			if (notification.getGroupTarget() == null) {
				notification.setGroupTarget("");
			}
			notification.save();
		}
		return Collections.emptySet();
	}

	@Override
	public String getPluginKey() {
		// Uses the same key source as builds 2, 4 and 5.
		Properties properties = new Properties();
		try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("announcer-project.properties")) {
			properties.load(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "com.norsabex.atl-announcer-" + properties.getProperty("norsabex-app-key");
	}
}
