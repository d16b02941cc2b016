/*
 * Hooks into Bitbucket logout to clear confirmations of reset-enabled notifications for the user
 * who is logging out. logout is the only method with behaviour. It asks NotificationService for
 * all reset-enabled notifications and calls unConfirmThisNotificationForUser on each one, passing
 * the SAL profile found by the user's name. The three authentication callbacks either do nothing
 * or return null.
 */
package com.norsabex.listeners;

import com.atlassian.bitbucket.auth.AuthenticationResult;
import com.atlassian.bitbucket.auth.HttpAuthenticationContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationHandler;
import com.atlassian.bitbucket.auth.HttpLogoutHandler;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.sal.api.user.UserManager;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class BitbucketHttpLogoutHandler implements HttpAuthenticationHandler, HttpLogoutHandler {

    private static final Logger logger = Logger.getLogger(BitbucketHttpLogoutHandler.class);
    private final NotificationService notificationService;
    private final UserManager userManager;

    public BitbucketHttpLogoutHandler(NotificationService notificationService,
                                      UserManager userManager) {
        this.notificationService = notificationService;
        this.userManager = userManager;
    }

    @Override
    public void logout(@Nonnull ApplicationUser applicationUser, @Nonnull HttpServletRequest httpServletRequest, @Nonnull HttpServletResponse httpServletResponse) {
        String username = applicationUser.getName();
        // This profile lookup only feeds the debug message; the same lookup is repeated for each
        // notification below.
        logger.debug(String.format("Logout called for user %s, Userprofile %s ", username, userManager.getUserProfile(username)));

        //get all notifications that have their reset_policy set
        List<Notification> notifications = notificationService.getAllResetEnabledNotifications();

        //unconfirm each of these notifications for this user
        notifications.forEach(notification -> {
            // When no notifications are reset-enabled, the list is empty and nothing is
            // unconfirmed.
            notificationService.unConfirmThisNotificationForUser(notification.getID(), userManager.getUserProfile(username));
        });
    }

    @Override
    public void validateAuthentication(@Nonnull HttpAuthenticationContext httpAuthenticationContext) {

    }

    @Nullable
    @Override
    public ApplicationUser authenticate(@Nonnull HttpAuthenticationContext httpAuthenticationContext) {
        // Returns null for every context, so this class never yields an authenticated user.
        return null;
    }

    @Nullable
    @Override
    public AuthenticationResult performAuthentication(@Nonnull HttpAuthenticationContext httpAuthenticationContext) {
        return null;
    }
}
