/*
 * Post-receive hook that tells the pusher which announcements apply to the pushed repository's
 * project. It loads announcements for anonymous users or for the current user. It keeps the
 * unfiltered ones, plus the project-filtered ones whose target list names this project, and writes
 * their titles to the hook output.
 */
package com.norsabex.stash;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.stash.hook.HookResponse;
import com.atlassian.stash.hook.PostReceiveHook;
import com.atlassian.stash.nav.NavBuilder;
import com.atlassian.stash.repository.RefChange;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.StashAuthenticationContext;
import com.norsabex.ao.NotificationService;
import com.norsabex.cache.NotificationCacheEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

public class EnhancePullRequest implements PostReceiveHook {
	private final NotificationService notificationService;
	private final StashAuthenticationContext stashAuthenticationContext;
	private final NavBuilder navBuilder;
	private final UserManager userManager;


	public EnhancePullRequest(NotificationService notificationService, StashAuthenticationContext stashAuthenticationContext, NavBuilder navBuilder, UserManager userManager) {
		this.notificationService = notificationService;
		this.stashAuthenticationContext = stashAuthenticationContext;
		this.navBuilder = navBuilder;
		this.userManager = userManager;
	}

	@Override
	public void onReceive(@Nonnull Repository repository, @Nonnull Collection<RefChange> refChanges, @Nonnull HookResponse hookResponse) {
		List<NotificationCacheEntry> notificationList = new ArrayList<NotificationCacheEntry>();
		// Keys are matched with a colon on each side, so project ABC matches the target list
		// "::ABC:DEF:" but not ":ABCD:".
		final String targetProject = ":" + repository.getProject().getKey() + ":";
		if (!stashAuthenticationContext.isAuthenticated()) {
			// An unauthenticated push reads announcements under the fixed key "pull-request-anon"
			// instead of a per-user list.
			for (NotificationCacheEntry notification : notificationService.getAllNotificationsForAnonymous("pull-request-anon").getEntries()) {
				if (notification.getFilterProject()) {
					// check if targetProject contains.
					if (notification.getTargetProject().contains(targetProject)) {
						notificationList.add(notification);
					}
				} else {
					notificationList.add(notification);
				}
			}
		} else {// if this is a logged in user
			// Authentication is checked on the Stash context, but the user whose announcements are
			// loaded comes from the user manager.
			for (NotificationCacheEntry notification : notificationService.getAllNotificationsForUser(userManager.getRemoteUser()).getEntries()) {
				if (notification.getFilterProject()) {
					// check if targetProject contains.
					if (notification.getTargetProject().contains(targetProject)) {
						notificationList.add(notification);
					}
				} else {
					notificationList.add(notification);
				}
			}
		}
		// When no announcement matches, the hook writes no output at all.
		if (notificationList.isEmpty()) {
			return;
		}
		StringBuffer stringBuffer = new StringBuffer();
		// The header line carries the repository's absolute browse link. Each title follows on its
		// own line, and two trailing separators end the block.
		stringBuffer.append("There are Announcement for you to review. Please visit " + navBuilder.repo(repository).browse().buildAbsolute());
		for (NotificationCacheEntry notification : notificationList) {
			stringBuffer.append("\n\r");
			stringBuffer.append(notification.getTitle());
		}
		stringBuffer.append("\n\r");
		stringBuffer.append("\n\r");
		hookResponse.out().write(stringBuffer.toString());
	}

}
