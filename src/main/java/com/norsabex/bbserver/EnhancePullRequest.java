/*
 * After a push, collects the announcements that apply to the pushing user (or to anonymous users)
 * and to the repository's project. It then writes a notice with the repository link and each
 * announcement title to the SCM client output. The notification service supplies the candidate
 * entries; this hook only filters and formats them, and prints nothing when none match.
 */
package com.norsabex.bbserver;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.hook.repository.PostRepositoryHook;
import com.atlassian.bitbucket.hook.repository.PostRepositoryHookContext;
import com.atlassian.bitbucket.hook.repository.RepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.SynchronousPreferred;
import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.sal.api.user.UserManager;
import com.norsabex.ao.NotificationService;
import com.norsabex.cache.NotificationCacheEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * asyncSupported=false keeps Bitbucket from running this hook asynchronously.
 */
@SynchronousPreferred(asyncSupported=false)
public class EnhancePullRequest implements PostRepositoryHook
{
	private final NotificationService notificationService;
	private final AuthenticationContext authenticationContext;
	private final NavBuilder navBuilder;
	private final UserManager userManager;
	
	public EnhancePullRequest(NotificationService notificationService, AuthenticationContext authenticationContext, NavBuilder navBuilder, UserManager userManager)
	{
		this.notificationService = notificationService;
		this.authenticationContext = authenticationContext;
		this.navBuilder = navBuilder;
		this.userManager = userManager;
	}

	@Override
	public void postUpdate(PostRepositoryHookContext postRepositoryHookContext, RepositoryHookRequest repositoryHookRequest)
	{
		List<NotificationCacheEntry> notificationList = new ArrayList<NotificationCacheEntry>();
		// Wrapping the key in colons makes the later contains check match whole keys only. For key
		// AB the probe is :AB:, which is found in :AB::CD: but not in :ABC:.
		String targetProject = ":" + repositoryHookRequest.getRepository().getProject().getKey() + ":";

		if (!authenticationContext.isAuthenticated())
		{
			// Unauthenticated pushes use the anonymous list for the pull-request-anon key. Entries
			// with project filtering off are kept whatever the project.
			for (NotificationCacheEntry notification : notificationService.getAllNotificationsForAnonymous("pull-request-anon").getEntries()){
				if (notification.getFilterProject()){
					if ( notification.getTargetProject().contains(targetProject) ){
						notificationList.add(notification);
					}
				} else{
					notificationList.add(notification);
				}
			}
		
		} else {
			for (NotificationCacheEntry notification : notificationService.getAllNotificationsForUser(userManager.getRemoteUser()).getEntries()){
				if (notification.getFilterProject()){
					if ( notification.getTargetProject().contains(targetProject) ){
						notificationList.add(notification);
					}
				} else{
					notificationList.add(notification);
				}
			}
			
		}
		
		// With nothing to announce, the client output is left untouched.
		if ( notificationList.isEmpty() ){
			return;
		}

		StringBuffer stringBuffer = new StringBuffer();

		if ( notificationList.size() > 1 ){
			stringBuffer.append("There are announcements for you to review. ");
		} else {
			stringBuffer.append("There is an announcement for you to review. ");
		}
		
		stringBuffer.append("Please visit "+ navBuilder.repo(repositoryHookRequest.getRepository()).browse().buildAbsolute());
		
		
		for ( NotificationCacheEntry notification : notificationList ){
			// Each title starts on its own line after the \n\r pair.
			stringBuffer.append("\n\r");
			stringBuffer.append(notification.getTitle());
		}

		stringBuffer.append("\n\r");
		
		// Extra line for spacing after the message
		stringBuffer.append("\n\r");
		
		repositoryHookRequest.getScmHookDetails().ifPresent(scmDetails -> scmDetails.out().println(stringBuffer.toString()));
	}

}
