/*
 * Declares the notification operations the rest of the plugin calls on the ActiveObjects entities.
 * These cover creating, saving, deleting and resetting notifications, checking a notification's
 * status against a date, and listing notifications for a signed-in or anonymous user. They also
 * cover recording confirmations with dwell times and reporting counts, totals and paged user
 * lists. The interface-level @Transactional has ActiveObjects run each call in a transaction.
 */
package com.norsabex.ao;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.sal.api.user.UserProfile;
import com.norsabex.RecurrenceType;
import com.norsabex.cache.NotificationCacheList;
import com.norsabex.rest.dto.NotificationCount;
import com.norsabex.rest.dto.NotificationDTO;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

@Transactional
public interface NotificationService
{
    Notification createNewNotification();

    void saveNotification(Notification notification);

    void deleteNotification(Notification notification);

    Notification getThisNotification(int notificationId);

    boolean handleNotificationStatus(Notification notification, Date currentDate);

    List<Notification> getAllNotifications();

    NotificationCacheList getAllNotificationsForUser(UserProfile userProfile);

    /**
     * The addonKey overloads take the same user profile or anon id plus that key and return the
     * same cache-list type.
     */
    NotificationCacheList getAllNotificationsForUser(UserProfile userProfile, String addonKey);

    NotificationCacheList getAllNotificationsForAnonymous(String anonId);

    NotificationCacheList getAllNotificationsForAnonymous(String anonId, String addonKey);

    boolean confirmNotificationForUser(int notificationId, UserProfile userProfile);

    /**
     * Only this user overload takes a dwell time; the anonymous version below always requires one.
     */
    boolean confirmNotificationForUser(int notificationId, UserProfile userProfile, long dwellTime);

    boolean confirmNotificationForAnonymous(int notificationId, String anonId, long dwellTime);

    /**
     * Of the two overloads, this one returns every link row for a notification id; the one that
     * also takes a user id returns a single row.
     */
    List<NotificationToNotificationUser> getNotificationToUser(int notificationId);

    List<Notification> getAllConfirmedNotificationsForUser(UserProfile userProfile);

    void unConfirmThisNotificationForUser(int notificationId, UserProfile userProfile);

    NotificationUser getNotificationUser(UserProfile userProfile);

    AnonUser getNotificationAnon(String anonId);

    Map<Integer, Date> getNotificationMapForNotification(int notificationId);

    /**
     * Takes the anonymous user's int entity id, unlike the methods above that take the string anon
     * id.
     */
    long getAnonDwellTime(int notificationId, int anonId);

    long getTotalAnonDwellTime(int notificationId);

    long getTotalUserDwellTime(int notificationId);

    NotificationCount getNotificationCount(String projectKey);

    int getNumUsers(Notification notification);



    /**
     * Runs a caller-built ActiveObjects Query over notifications and returns the matches as an
     * array.
     */
    Notification[] getNotifications(Query query);

    NotificationDTO getValidationErrors(NotificationDTO notification, Notification currentNotification);

    void resetNotification(Notification notification);

    void deleteAnonUser(int notificationId, String anonId);

    /**
     * Takes both identities of one person: the string anon id and the signed-in user's profile.
     */
    void migrateFromAnonToReal(String anonId, UserProfile userProfile);

    List<Notification> getAllResetEnabledNotifications();

    List<NotificationUser> getAllNotificationUsers();
    List<NotificationUser> getAllNotificationUsersWithKeyNull();

    /**
     * usersPerPage and page (counted from 1) select one page of the result, returned as strings.
     */
    List<String> getPaginatedAcceptedUsers(Notification notification, int usersPerPage, int page);
    /**
     * Same paging parameters as the accepted-users method above, applied to the targeted users.
     */
    List<String> getPaginatedTargetedUsers(Notification notification, int usersPerPage, int page);

    void saveNotificationExportStatus(Notification notification, boolean activeExportCsv);

    NotificationToNotificationUser getNotificationToUser(int notificationId, int notificationUserId);

    public int getNotificationToUserCount(int notificationId);

    /**
     * Takes a search term alongside the notification id and returns Crowd users rather than link
     * rows.
     */
    List<User> getNotificationToUserForReport(int notificationId, String searchTerm);

    boolean isActiveNotification(Notification notification, RecurrenceType recurrenceType, Date currentDate);

    List<NotificationToAnonUser> getNotificationToAnonUser(int id);
}
