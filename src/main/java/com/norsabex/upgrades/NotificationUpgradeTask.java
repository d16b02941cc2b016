/*
 * Upgrade task with build number 1 that gives every notification lacking a date-restrict flag the
 * value false and saves each notification; its body matches that of build 2.
 */
package com.norsabex.upgrades;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class NotificationUpgradeTask implements PluginUpgradeTask {
	private final NotificationService notificationService;

	public NotificationUpgradeTask(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	@Override
	public int getBuildNumber() {
		return 1;
	}

	@Override
	public String getShortDescription() {
		return "Reset notification fields";
	}

	@Override
	public Collection<Message> doUpgrade() throws Exception {
		List<Notification> notifications = notificationService.getAllNotifications();
		for (Notification notification : notifications) {
			if (notification.getDateRestrict() == null) {
				notification.setDateRestrict(false);
			}
			notification.save();
		}
		return Collections.emptySet();
	}

	@Override
	public String getPluginKey() {
		// Builds 2 to 5 read their key from announcer-project.properties, but this task returns
		// null as its plugin key.
		return null;
	}
}
