/*
 * Upgrade task with build number 4 that looks up each notification user's stored username through
 * the user manager and copies the resulting user key into that record. Users whose name no longer
 * resolves are skipped, and each update logs a progress line.
 */
package com.norsabex.upgrades;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.norsabex.ao.NotificationService;
import com.norsabex.ao.NotificationUser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationUserUpgradeTask implements PluginUpgradeTask {
	private final NotificationService notificationService;
	private final UserManager userManager;
	private static Logger logger = LoggerFactory.getLogger(NotificationUserUpgradeTask.class);

	public NotificationUserUpgradeTask(NotificationService notificationService, UserManager userManager) {
		this.notificationService = notificationService;
		this.userManager = userManager;
	}

	@Override
	public int getBuildNumber() {
		return 4;
	}

	@Override
	public String getShortDescription() {
		return "Store Userkey in the NOTIFICATION_USER table";
	}

	@Override
	public Collection<Message> doUpgrade() throws Exception {
		// INFO is forced on the "com.norsabex" logger so progress lines appear. Setting it back
		// to null at the end makes it inherit its parent's level again.
		LogManager.getLogger("com.norsabex").setLevel(Level.INFO);

		List<NotificationUser> notificationUsers = notificationService.getAllNotificationUsers();
		// totalSize counts every record but count counts only updated ones, so with 10 records and
		// 2 unknown users the last line reads "8of 10".
		int totalSize = notificationUsers.size();
		int count = 0;
		for (NotificationUser notificationUser : notificationUsers) {
			UserProfile userProfile = userManager.getUserProfile(notificationUser.getUser());
			if (userProfile == null) {
				// A user who no longer exists is left for build 5, which removes him.
				continue;
			}
			// Only the string value of the user key is stored; the username field is left as it
			// was.
			notificationUser.setUserKey(userProfile.getUserKey().getStringValue());
			notificationUser.save();
			count++;
			logger.info("Updating notification user : " + count + "of " + totalSize);
		}
		LogManager.getLogger("com.norsabex").setLevel(null);
		// No messages are returned, even when users were skipped.
		return Collections.emptySet();
	}

	@Override
	public String getPluginKey() {
		// Uses the same resource and property as builds 2, 3 and 5, so these tasks all report one
		// plugin key.
		Properties properties = new Properties();
		try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("announcer-project.properties")) {
			properties.load(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "com.norsabex.atl-announcer-" + properties.getProperty("norsabex-app-key");
	}
}
