/*
 * Upgrade task with build number 2 that sets the date-restrict flag to false on every notification
 * where it is missing, and saves every notification whether it changed or not.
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

public class NotificationDateRestrictUpgradeTask implements PluginUpgradeTask {
	private final NotificationService notificationService;

	public NotificationDateRestrictUpgradeTask(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	@Override
	public int getBuildNumber() {
		// SAL runs upgrade tasks in ascending build number, so this one runs after
		// NotificationUpgradeTask's build 1 and before the target-project defaults of build 3.
		return 2;
	}

	@Override
	public String getShortDescription() {
		return "Resets Notification DateRestrict field";
	}

	@Override
	public Collection<Message> doUpgrade() throws Exception {
		// The loop covers all notifications, not just those with a null flag, so each row is saved
		// once; no messages are returned.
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
		// The plugin key is the fixed prefix plus "norsabex-app-key" from
		// announcer-project.properties. If load throws IOException, the property is absent and the
		// key ends in "null".
		Properties properties = new Properties();
		try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("announcer-project.properties")) {
			properties.load(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "com.norsabex.atl-announcer-" + properties.getProperty("norsabex-app-key");
	}
}
