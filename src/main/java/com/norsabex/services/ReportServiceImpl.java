/*
 * Builds the admin report for one notification: it finds users through the Crowd service, pairs
 * each with that user's acceptance record from the notification service, and returns the results
 * as UserReport lists. Group membership lookups go through a shared cache whose loader splits a
 * comma-separated key into group names and returns their members. Entries in that cache expire
 * five minutes after their last access. The three paged lookups each return a map holding
 * "userSize", the total count, and "users", the converted reports with null users dropped. The CSV
 * export writes a title, a summary of anonymous and signed-in users with average dwell times, then
 * one row per user, and a companion method builds the export file path under the application home
 * directory.
 */
package com.norsabex.services;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.collect.Lists;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import com.norsabex.ao.NotificationToNotificationUser;
import com.norsabex.ao.NotificationUser;
import com.norsabex.rest.entities.report.UserReport;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportServiceImpl implements ReportService {

    private static final Logger logger = LoggerFactory.getLogger(ReportServiceImpl.class);

    /**
     * Minutes an idle cache entry lives; it feeds expireAfterAccess, so each read of a group
     * restarts the clock.
     */
    private final int USER_CACHE_TIME = 5;
    /**
     * Keyed by the group string as given, which may be one name or several joined by commas, so
     * both kinds of key can sit in the cache side by side.
     */
    private final Cache<String, List<User>> userCache;
    private final CacheManager cacheManager;
    private final CrowdService crowdService;
    private final NotificationService notificationService;
    private final UserManager userManager;
    private final I18nResolver i18nResolver;
    private final ApplicationProperties applicationProperties;

    public ReportServiceImpl(CacheManager cacheManager, CrowdService crowdService, NotificationService notificationService, UserManager userManager, I18nResolver i18nResolver, ApplicationProperties applicationProperties) {
        this.cacheManager = cacheManager;
        this.crowdService = crowdService;
        this.notificationService = notificationService;
        this.userManager = userManager;
        this.i18nResolver = i18nResolver;
        this.applicationProperties = applicationProperties;
        // Values are filled lazily by ListUserCacheLoader on the first get for a key.
        this.userCache = this.cacheManager.getCache(ReportServiceImpl.class.getName() + ".cache", new ListUserCacheLoader(),
                new CacheSettingsBuilder()
                        .expireAfterAccess(USER_CACHE_TIME, TimeUnit.MINUTES)
                        .build());

    }

    /**
     * Loader the cache calls on a miss; as an inner class it reaches crowdService through the
     * enclosing instance.
     */
    private class ListUserCacheLoader implements CacheLoader<String, List<User>> {
        @Nonnull
        @Override
        public List<User> load(@Nonnull String groupName) {
            return getAllMembersOfGroups(groupName);
        }
    }

    /**
     * Splits the key on commas and asks Crowd, in one query with no result limit, for members of
     * any of the named groups, so "devs,qa" queries both at once; names are not trimmed, so "devs,
     * qa" looks for " qa".
     */
    private List<User> getAllMembersOfGroups(String group) {

        String[] groups = group.split(",");

        Query<User> query = (Query) QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .childrenOf(EntityDescriptor.group())
                .withNames(groups)
                .returningAtMost(EntityQuery.ALL_RESULTS);
        Iterable<User> result = crowdService.search(query);
        return Lists.newArrayList(result);

    }

    /**
     * Exposes the cache itself, so callers can read or clear entries directly.
     */
    @Override
    public Cache<String, List<User>> getUserCache() {
        return this.userCache;
    }

    /**
     * Status "accepted" returns the users the notification service matches to the search term,
     * "all" returns the filtered group members, and any other or blank status yields userSize 0
     * and an empty list.
     */
    @Override
    public Map<String, Object> getUsersInGroup(Notification theNotification, String searchTerm, String status, int usersPerPage, int page) {
        String targetGroup = theNotification.getGroupTarget();
        int userSize = 0;
        targetGroup.split(",");
        List<User> acceptedUsers = Lists.newArrayList();
        if (StringUtils.isNotBlank(status) && status.equals("accepted")) {
            acceptedUsers = notificationService.getNotificationToUserForReport(theNotification.getID(), searchTerm);
            userSize = acceptedUsers.size();

        } else if (StringUtils.isNotBlank(status) && status.equals("all")) {
            // Every member of the target groups that matches the search, as getActiveUsers does for
            // all users. The whole list is returned, and the report cuts the page out of it.
            acceptedUsers = getUsersFromGroups(targetGroup).stream().filter(user -> StringUtils.isBlank(searchTerm)
                    || StringUtils.containsIgnoreCase(user.getName(), searchTerm) || StringUtils.containsIgnoreCase(user.getDisplayName(), searchTerm)
                    || StringUtils.containsIgnoreCase(user.getEmailAddress(), searchTerm)).collect(Collectors.toList());
            userSize = acceptedUsers.size();
        }

        // "userSize" is the full match count, while "users" holds UserReport objects with nulls
        // from convertUsers filtered out, so the list can be shorter than the source.
        Map<String, Object> returnMap = new WeakHashMap<>();
        returnMap.put("userSize", userSize);
        returnMap.put("users", acceptedUsers.stream()
                .map(acceptedUser -> convertUsers(acceptedUser, theNotification))
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
        return returnMap;

    }

    /**
     * Returns the members of one or more comma-separated groups from the cache; blank input gives
     * an empty list without touching the cache.
     */
    @Override
    public List<User> getUsersFromGroups(String targetGroup) {
        if (StringUtils.isBlank(targetGroup)) {
            return Collections.emptyList();
        }
        String[] groups = targetGroup.split(",");
        List<User> members = Lists.newArrayList();
        try {
            // With several groups each name is its own cache key, and a user in two groups comes
            // back twice, hence the distinct step, which relies on User equality.
            if (groups.length > 1) {
                for (String group : groups) {
                    members.addAll(userCache.get(group));
                }
                if (CollectionUtils.isNotEmpty(members))
                    members = members.stream().distinct().collect(Collectors.toList());

            } else {
                // A single group uses the whole string as the key, which the loader still splits
                // into one name.
                members = userCache.get(targetGroup);
            }
            return members;
        } catch (Exception e) {
            logger.error("Exception while fetching list of members from group", e);
            return Collections.emptyList();
        }
    }

    /**
     * Pages through either all active users or the notification's accepted users; page numbers
     * start at 1.
     */
    @Override
    public Map<String, Object> getActiveUsers(Notification theNotification, String searchTerm, String status, int usersPerPage, int page) {

        List<User> allUsers = Lists.newArrayList();
        int userSize = 0;
        if (StringUtils.isNotBlank(status) && status.equals("all")) {
            // Active users whose username, display name or email contains the term; Crowd cuts the
            // page out, e.g. page 3 with 20 per page starts at result 40 and returns at most 20.
            Query<User> query = (Query) QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                    .with(Combine.allOf(
                            Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(true),
                            Combine.anyOf(
                                    Restriction.on(UserTermKeys.USERNAME).containing(searchTerm),
                                    Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchTerm),
                                    Restriction.on(UserTermKeys.EMAIL).containing(searchTerm)
                            )

                    ))
                    .startingAt((page - 1) * usersPerPage)
                    .returningAtMost(usersPerPage);
            Iterable<User> result = crowdService.search(query);
            allUsers = Lists.newArrayList(result);
            // The total for the pager comes from a second, unlimited query with the same
            // restriction, since the paged query returns only one page.
            userSize = getTotalUsers(searchTerm).size();
        } else if (StringUtils.isNotBlank(status) && status.equals("accepted")) {
            List<String> userNames = Lists.newArrayList();
            // With no search term the count and page of usernames come from the notification
            // service and each name is resolved through Crowd; any null user is later dropped by
            // the filter after convertUsers.
            if (StringUtils.isBlank(searchTerm)) {
                userSize = notificationService.getNotificationToUserCount(theNotification.getID());
                userNames = notificationService.getPaginatedAcceptedUsers(theNotification, usersPerPage, page);
                allUsers = userNames.stream().map(userName -> crowdService.getUser(userName)).collect(Collectors.toList());

            } else {
                // With a search term all matches are returned unpaged and the count is their
                // number.
                allUsers = notificationService.getNotificationToUserForReport(theNotification.getID(), searchTerm);
                userSize = allUsers.size();
            }
        }
        Map<String, Object> returnMap = new WeakHashMap<>();
        returnMap.put("userSize", userSize);
        returnMap.put("users", allUsers.stream()
                .map(user -> convertUsers(user, theNotification))
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
        return returnMap;
    }

    /**
     * Every active user matching the term in username, display name or email, with no limit;
     * getActiveUsers uses its size as the total.
     */
    @Override
    public List<User> getTotalUsers(String searchTerm) {
        Query<User> query = (Query) QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Combine.allOf(
                        Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(true),
                        Combine.anyOf(
                                Restriction.on(UserTermKeys.USERNAME).containing(searchTerm),
                                Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchTerm),
                                Restriction.on(UserTermKeys.EMAIL).containing(searchTerm)
                        )

                ))
                .returningAtMost(EntityQuery.ALL_RESULTS);
        Iterable<User> result = crowdService.search(query);
        return Lists.newArrayList(result);
    }

    /**
     * The Crowd fields are always filled, while accept date and dwell time are added only when the
     * user has a notification user record linked to this notification; a null user gives null so
     * stream callers can filter it out.
     */
    private UserReport convertUsers(User user, Notification theNotification) {
        if (user != null) {
            UserReport userReport = new UserReport();
            // The notification user is found through the SAL profile for the username; with no
            // record, or no notification, the link lookup is skipped.
            NotificationUser notifUser = notificationService.getNotificationUser(userManager.getUserProfile(user.getName()));
            NotificationToNotificationUser notifToNotifUser = notifUser != null && theNotification != null ? notificationService.getNotificationToUser(theNotification.getID(), notifUser.getID()) : null;
            if (notifToNotifUser != null) {
                if (notifToNotifUser.getAcceptDate() != null) {
                    Date date = notifToNotifUser.getAcceptDate();
                    if (date != null) {
                        // The date is kept as its Date.toString text, which the CSV prints as is
                        // and fetchUserReports sorts on.
                        userReport.setAcceptedDate("" + date);
                    } else {
                        userReport.setAcceptedDate("");
                    }

                }
                if (notifToNotifUser.getDwellTime() != null) {
                    userReport.setDwellTime(notifToNotifUser.getDwellTime());
                }
            }
            userReport.setUsername(user.getName());
            userReport.setDisplayName(user.getDisplayName());
            userReport.setEmail(user.getEmailAddress());
            return userReport;
        }
        return null;

    }

    /**
     * Writes the whole report to the given writer and returns the printer still open, leaving the
     * caller to flush or close it; on an IOException it logs the message and returns null.
     */
    @Override
    public CSVPrinter exportCSV(Notification theNotification, OutputStreamWriter osw) {
        // Default CSV quoting with a comma delimiter and a plain newline between records instead
        // of the default CRLF.
        CSVFormat csvFileFormat = CSVFormat.DEFAULT.withDelimiter(',').withRecordSeparator("\n");
        try {
            CSVPrinter csvFilePrinter = new CSVPrinter(osw, csvFileFormat);
            // Record order: title, summary label, summary header, summary values, an empty record,
            // user section label, user header, then one row per user.
            csvFilePrinter.printRecord(i18nResolver.getText("norsabex.announcer.admin.report.activity_report") + " " + theNotification.getTitle());

            Map<String, Object> reportSummary = fetchReportSummary(theNotification);
            List<UserReport> userReports = fetchUserReports(theNotification);
            DecimalFormat format = new DecimalFormat("0.00");
            List<String> csvSummaryHeader = Lists.newArrayList();
            csvSummaryHeader.add(i18nResolver.getText("norsabex.announcer.admin.report.summary.anon_users"));
            csvSummaryHeader.add(i18nResolver.getText("norsabex.announcer.admin.report.summary.avg_dwell_time_for_anon_users"));
            csvSummaryHeader.add(i18nResolver.getText("norsabex.announcer.admin.report.summary.real_users"));
            csvSummaryHeader.add(i18nResolver.getText("norsabex.announcer.admin.report.summary.avg_dwell_time_for_real_users"));
            csvFilePrinter.printRecord(i18nResolver.getText("norsabex.announcer.admin.report.summary"));
            csvFilePrinter.printRecord(csvSummaryHeader);
            List<String> row = new ArrayList<>();
            row.add(String.valueOf(reportSummary.get("numAnonUsers")));
            // Dividing by 1000 and formatting with two decimals turns an average of 1250 into
            // "1.25".
            row.add(format.format(((float) reportSummary.get("averageAnonDwellTime") / 1000)));
            row.add(String.valueOf(reportSummary.get("numRealUsers")));
            row.add(format.format(((float) reportSummary.get("averageUserDwellTime") / 1000)));
            csvFilePrinter.printRecord(row);

            List<String> csvHeader = Lists.newArrayList();
            // With user filtering on, an extra column says whether each user accepted and the
            // section label changes; the header and each row add that column under the same
            // condition to stay aligned.
            boolean isFilterUser = theNotification.getFilterUser();
            csvHeader.add(i18nResolver.getText("norsabex.announcer.admin.report.username"));
            if (isFilterUser)
                csvHeader.add(i18nResolver.getText("norsabex.announcer.admin.report.accepted_header"));
            csvHeader.add(i18nResolver.getText("norsabex.announcer.admin.report.accepted_date"));
            csvHeader.add(i18nResolver.getText("norsabex.announcer.admin.report.dwell_time"));
            csvFilePrinter.printRecord("");
            csvFilePrinter.printRecord(i18nResolver.getText(isFilterUser ? "norsabex.announcer.admin.report.users" : "norsabex.announcer.admin.report.accepted.users"));
            csvFilePrinter.printRecord(csvHeader);
            for (UserReport userReport : userReports) {
                row = new ArrayList<>();
                row.add(userReport.getUsername());
                if (isFilterUser)
                    row.add(userReport.getAcceptedDate() != null ? i18nResolver.getText("norsabex.announcer.admin.report.accepted") : i18nResolver.getText("norsabex.announcer.admin.report.not_accepted"));
                row.add(userReport.getAcceptedDate());
                row.add(userReport.getDwellTime());
                csvFilePrinter.printRecord(row);
            }
            return csvFilePrinter;

        } catch (IOException e) {
            logger.error(e.getLocalizedMessage());
            return null;
        }

    }

    /**
     * Collects counts, totals and averages for the export; exportCSV reads the keys back by name.
     */
    private Map<String, Object> fetchReportSummary(Notification theNotification) {
        Map<String, Object> reportSummary = new WeakHashMap<>();
        int numAnonUsers = 0;
        // The anonymous count is the number stored on the notification, null counting as 0, plus
        // the anonymous link records, e.g. 4 stored and 3 records gives 7.
        if (theNotification.getNumAnon() != null){
            numAnonUsers = theNotification.getNumAnon();
        }
        numAnonUsers =  numAnonUsers + notificationService.getNotificationToAnonUser(theNotification.getID()).size();
        long totalAnonDwellTime = notificationService.getTotalAnonDwellTime(theNotification.getID());
        reportSummary.put("totalAnonDwellTime", totalAnonDwellTime);
        reportSummary.put("numAnonUsers", numAnonUsers);

        long totalRealDwellTime = 0;
        int numRealUsers = 0;
        // Each link record counts as one signed-in user, but only non-null dwell times add to the
        // total, e.g. 1000, null and 2000 give 3000 over 3 users, an average of 1000.
        for (NotificationToNotificationUser notificationToNotificationUser : notificationService.getNotificationToUser(theNotification.getID())) {
            if (notificationToNotificationUser.getDwellTime() != null)
                totalRealDwellTime += notificationToNotificationUser.getDwellTime();
            numRealUsers += 1;
        }
        reportSummary.put("totalRealDwellTime", totalRealDwellTime);
        reportSummary.put("numRealUsers", numRealUsers);
        float averageAnonDwellTime = 0;
        // Guarded so that with no users the average stays 0 instead of dividing by zero.
        if (numAnonUsers > 0)
            averageAnonDwellTime = totalAnonDwellTime / numAnonUsers;
        float averageUserDwellTime = 0;
        if (numRealUsers > 0)
            averageUserDwellTime = totalRealDwellTime / numRealUsers;
        // Stored as Float objects; exportCSV casts them to float, so a different type here would
        // fail there with a ClassCastException.
        reportSummary.put("averageAnonDwellTime", averageAnonDwellTime);
        reportSummary.put("averageUserDwellTime", averageUserDwellTime);
        return reportSummary;
    }


    /**
     * Users for the export's per-user section.
     */
    private List<UserReport> fetchUserReports(Notification theNotification) {
        List<User> acceptedUsers = new ArrayList<>();
        // With user filtering on and a target list set, every targeted user is fetched as one page
        // sized to the number of comma-separated targets, e.g. "a,b,c" asks for page 1 of size 3.
        if (theNotification.getFilterUser() && StringUtils.isNotBlank(theNotification.getTargetUser())) {
            List<String> usernames = notificationService.getPaginatedTargetedUsers(theNotification, theNotification.getTargetUser().split(",").length, 1);
            acceptedUsers = usernames.stream().map(userName -> crowdService.getUser(userName)).collect(Collectors.toList());

        } else {
            // Otherwise the report search with an empty term supplies the users linked to the
            // notification.
            acceptedUsers = notificationService.getNotificationToUserForReport(theNotification.getID(), "");
        }

        List<UserReport> userReports = acceptedUsers.stream()
                .map(acceptedUser -> convertUsers(acceptedUser, theNotification))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // reverseOrder compares the date strings as text, and nullsLast keeps users without an
        // accept date at the end.
        Collections.sort(userReports, Comparator.comparing(UserReport::getAcceptedDate,
                Comparator.nullsLast(Comparator.reverseOrder())));
        return userReports;

    }

    @Override
    public String fetchExportFilePath(Notification theNotification) {
        // Builds the export path under the application home and makes sure its folder exists.
        String exportedFileDirectory = applicationProperties.getHomeDirectory().getAbsolutePath() + "/announcer_report_export/";
        // Slashes in the title become underscores so it stays one file name, and a null title
        // becomes "null", e.g. title "Q1/Q2" with ID 7 gives notification_report_Q1_Q2_7.csv.
        String title = String.valueOf(theNotification.getTitle()).replace('/', '_').replace('\\', '_');
        String fileName = "notification_report_" + title + "_" + theNotification.getID() + ".csv";
        File fileDirectory = new File(exportedFileDirectory);
        if (!fileDirectory.exists()) {
            // mkdir creates just this one folder level.
            fileDirectory.mkdir();
        }
        return exportedFileDirectory.concat(fileName);
    }

    /**
     * Only status "accepted" fills the result; any other status returns userSize 0 and no users.
     */
    @Override
    public Map<String, Object> getTargetedUsers(Notification theNotification, String searchTerm, String status, int usersPerPage, int page) {
        int userSize = 0;
        List<User> allUsers = new ArrayList<>();
        if (StringUtils.isNotBlank(status) && status.equals("accepted")) {
            List<String> userNames = new ArrayList<>();
            if (StringUtils.isBlank(searchTerm)) {
                // Without a search term the total is the count of comma-separated entries in the
                // target list, e.g. "a,b,c" gives 3, and only the requested page of names is
                // resolved through Crowd.
                userSize = theNotification.getTargetUser().split(",").length;
                userNames = notificationService.getPaginatedTargetedUsers(theNotification, usersPerPage, page);
                allUsers = userNames.stream().map(userName -> crowdService.getUser(userName)).collect(Collectors.toList());
            } else {
                // With a search term the report search supplies all matches unpaged.
                allUsers = notificationService.getNotificationToUserForReport(theNotification.getID(), searchTerm);

                userSize = allUsers.size();
            }
        }
        Map<String, Object> returnMap = new WeakHashMap<>();
        returnMap.put("userSize", userSize);
        returnMap.put("users", allUsers.stream()
                .map(user -> convertUsers(user, theNotification))
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
        return returnMap;

    }
}
