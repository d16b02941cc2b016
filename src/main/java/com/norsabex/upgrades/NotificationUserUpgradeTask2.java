/*
 * Upgrade task with build number 5 that finishes the user-key migration. It revisits the
 * notification users returned by the service's null-key query, stores the key for those the user
 * manager can resolve, and deletes the rest. A deleted user's join rows to notifications are
 * removed first, and the whole run is marked transactional.
 */
package com.norsabex.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.norsabex.ao.NotificationService;
import com.norsabex.ao.NotificationToNotificationUser;
import com.norsabex.ao.NotificationUser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import net.java.ao.Query;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationUserUpgradeTask2 implements PluginUpgradeTask {
	private final NotificationService notificationService;
	private final UserManager userManager;
	private final ActiveObjects activeObjects;
	private static Logger logger = LoggerFactory.getLogger(NotificationUserUpgradeTask2.class);

	public NotificationUserUpgradeTask2(NotificationService notificationService, UserManager userManager, ActiveObjects activeObjects) {
		this.notificationService = notificationService;
		this.userManager = userManager;
		this.activeObjects = activeObjects;
	}

	@Override
	public int getBuildNumber() {
		return 5;
	}

	@Override
	public String getShortDescription() {
		return "Store Userkey in the NOTIFICATION_USER table";
	}

	@Override
	@Transactional
	public Collection<Message> doUpgrade() throws Exception {
		// The "com.norsabex" logger is held at INFO for this run and cleared at the end so it
		// inherits its level again.
		LogManager.getLogger("com.norsabex").setLevel(Level.INFO);

		List<NotificationUser> notificationUsers = notificationService.getAllNotificationUsersWithKeyNull();
		int totalSize = notificationUsers.size();
		int count = 0;
		for (NotificationUser notificationUser : notificationUsers) {
			UserProfile userProfile = userManager.getUserProfile(notificationUser.getUser());
			if (userProfile != null) {
				notificationUser.setUserKey(userProfile.getUserKey().getStringValue());
				notificationUser.save();
				count++;
				// count covers only users that got a key; deleted ones are logged by username
				// instead, so the final count can be below totalSize.
				logger.info("Updating notification user : " + count + "of " + totalSize);
			} else {
				logger.info("User does not exist in the system with username : " + notificationUser.getUser());
				// delete ref
				for (NotificationToNotificationUser notificationToNotificationUser : activeObjects.find(NotificationToNotificationUser.class, Query.select().where(" NOTIFICATION_USER_ID = ? ", notificationUser.getID()))) {
					activeObjects.delete(notificationToNotificationUser);
				}
				activeObjects.delete(notificationUser);
			}
		}
		LogManager.getLogger("com.norsabex").setLevel(null);
		return Collections.emptySet();
	}

	@Override
	public String getPluginKey() {
		// Builds the key from the same properties entry as builds 2 to 4.
		Properties properties = new Properties();
		try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("announcer-project.properties")) {
			properties.load(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "com.norsabex.atl-announcer-" + properties.getProperty("norsabex-app-key");
	}
}
