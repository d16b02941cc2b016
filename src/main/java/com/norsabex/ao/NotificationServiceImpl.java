/*
 * Stores announcement notifications through Active Objects and decides which ones each signed-in
 * user or anonymous id should still see. Notification rows are created, saved, reset and deleted
 * here, and user and anonymous acceptances are recorded in the NotificationToNotificationUser and
 * NotificationToAnonUser bridge tables. The per-viewer lists are built from the database,
 * serialized with toString, and kept in two local caches under "<id>:all". Saves, deletes and
 * resets call handleNotificationLifeCycleEvent, which updates a token and empties both caches,
 * while a confirmation removes only that viewer's keys. For date-restricted notifications,
 * handleNotificationStatus recomputes TEMP_ACTIVE through isActiveNotification and drops targets
 * that no longer exist.
 */
package com.norsabex.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.google.common.collect.Lists;
import com.norsabex.AnnouncerHelper;
import com.norsabex.RecurrenceType;
import com.norsabex.cache.NotificationCacheEntry;
import com.norsabex.cache.NotificationCacheList;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.rest.dto.NotificationCount;
import com.norsabex.rest.dto.NotificationDTO;
import com.norsabex.services.InvalidNotificationService;
import com.norsabex.services.TokenChangeService;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.norsabex.RecurrenceType.RECURRING;
import static com.norsabex.RecurrenceType.RUNNING;
import static com.norsabex.RecurrenceType.WEEKLY_RECURRING;
import static java.lang.Boolean.FALSE;
import static org.apache.commons.lang3.BooleanUtils.isFalse;
import static org.apache.commons.lang3.BooleanUtils.isTrue;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNoneBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

/**
 * All persistence goes through activeObjects; apart from the injected services, the two caches are
 * the only state the instance holds, and every public method reads or changes them through the
 * getters below.
 */
public class NotificationServiceImpl implements NotificationService {
    static final Logger logger = LoggerFactory.getLogger(NotificationServiceImpl.class);
    private final ActiveObjects activeObjects;
    private final TokenChangeService tokenChangeService;
    private final UserManager userManager;
    private final CrowdService crowdService;
    /**
     * Holds the string form of a NotificationCacheList per signed-in user, keyed "<userKey>:all";
     * entries are put by getAllNotificationsForUser and removed on confirm, unconfirm, migration
     * or any lifecycle event.
     */
    private final Cache userCache;
    /**
     * Same role as userCache for anonymous viewers, keyed "<anonymousId>:all" and filled by
     * getAllNotificationsForAnonymous.
     */
    private final Cache anonCache;
    private final InvalidNotificationService invalidNotificationService;
    private final LicenseCounter licenseCounter;

    /**
     * Names passed to the cache manager when the two caches are looked up in the constructor.
     */
    private static final String USER_CACHE_NAME = "norsabex.announcer.users";
    private static final String ANON_CACHE_NAME = "norsabex.announcer.anon";
    /**
     * Used only by the WEEKLY_RECURRING branch of isActiveNotification: times are stored as
     * "HH:MM" and selected days as numbers joined by "#", for example "2#4#6".
     */
    private static final String SPLIT_TIME_DELIMITER = ":";
    private static final String SPLIT_DAY_DELIMITER = "#";

    /**
     * Besides keeping the injected services, the constructor obtains both caches; they must exist
     * before any read method runs, since several paths call get or getKeys on them without a null
     * check.
     */
    public NotificationServiceImpl(ActiveObjects activeObjects, TokenChangeService tokenChangeService, UserManager userManager, CacheManager cacheManager, CrowdService crowdService, InvalidNotificationService invalidNotificationService, final LicenseCounter licenseCounter)
    {
        this.activeObjects = activeObjects;
        this.tokenChangeService = tokenChangeService;
        this.userManager = userManager;
        this.crowdService = crowdService;

        // With no loader passed, a get on a missing key returns null, so the read methods build
        // the list themselves and put it back. Both caches are local to the node, flushable, and
        // capped at 10000 user and 1000 anonymous entries.
        this.userCache = cacheManager.getCache(USER_CACHE_NAME, null,
                new CacheSettingsBuilder()
                        .flushable()
                        .local()
                        .maxEntries(10000)
                        .build());

        this.anonCache = cacheManager.getCache(ANON_CACHE_NAME, null,
                new CacheSettingsBuilder()
                        .flushable()
                        .local()
                        .maxEntries(1000)
                        .build());
        this.invalidNotificationService = invalidNotificationService;
        this.licenseCounter = licenseCounter;
    }

    @Override
    public Notification createNewNotification() {
        // Only creates the entity row; callers set its fields and then call saveNotification so
        // the token is updated and cached lists are dropped.
        return activeObjects.create(Notification.class);
    }

    @Override
    @Transactional
    public void saveNotification(Notification notification) {
        // The row is saved before the caches are emptied, so a list rebuilt right after the flush
        // already reads the new values.
        notification.save();
        handleNotificationLifeCycleEvent();
    }

    /**
     * Both getters just return the fields set in the constructor; the null checks around them
     * elsewhere test these fields.
     */
    private Cache getUserCache() {
         return userCache;
    }

    private Cache getAnonCache() {
        return anonCache;
    }


    @Override
    @Transactional
    public void deleteNotification(Notification notification)
    {
        // Deletes in three stages inside one transaction: every user acceptance row for the
        // notification, then every anonymous acceptance row, then the notification, and finally
        // flushes the caches so no cached list still shows it.
        logger.debug(String.format("Deleting notification %s", notification.getTitle()));

        //must remove all associated NotificationToNotificationUser instances first
        for (NotificationToNotificationUser notificationToNotificationUser :
                activeObjects.find(NotificationToNotificationUser.class, Query.select().where(" NOTIFICATION_ID = ? ", notification.getID())))
        {
            activeObjects.delete(notificationToNotificationUser);
        }

        //must also remove all associated NotificationToAnonUSer instances
        for (NotificationToAnonUser notificationToAnonUser:
                activeObjects.find(NotificationToAnonUser.class, Query.select().where(" NOTIFICATION_ID = ? ", notification.getID())))
        {
            activeObjects.delete(notificationToAnonUser);
        }

        // Runs only after both bridge tables hold no row pointing at this notification.
        activeObjects.delete(notification);
        /* get rid of all cached notifications */
        handleNotificationLifeCycleEvent();
        logger.debug(String.format("Deleted notification %s", notification.getTitle()));
    }

    @Override
    @Transactional
    public Notification getThisNotification(int id) {
        return activeObjects.get(Notification.class, id);
    }

    @Override
    @Transactional
    public List<Notification> getAllNotifications() {
        // Arrays.asList returns a fixed-size list backed by the array, so callers can read and
        // replace elements but add or remove throws UnsupportedOperationException.
        return Arrays.asList(activeObjects.find(Notification.class)); //listify it!
    }

    /**
     * Counts the users a notification can reach. A null notification, group filtering turned off,
     * or a blank first group name all return the licensed user count; otherwise the result is the
     * number of distinct user names across every listed group.
     */
    @Override
    public int getNumUsers(Notification notification) {
        //assume a null argument is totally bogus/the default, and precompute max
        if (notification == null)
            return licenseCounter.getNumberOfUsers();

        //precompute max if we don't have any group target or not restricting on groups
        String groupName = null;
        // Only the first comma-separated name decides whether groups are counted; for the target
        // ",qa" the first part is "", which is blank, so the licensed total is returned.
        if (notification.getGroupTarget() != null)
            groupName = notification.getGroupTarget().split(",")[0]; //if multiple, take first
        if (!notification.getFilterGroups())
            groupName = null;

        if (StringUtils.isBlank(groupName))
            return licenseCounter.getNumberOfUsers();

        String[] groups = new String[]{};
        // A null target leaves the empty array, but that case has already returned above because
        // groupName stayed null.
        if (notification.getGroupTarget() != null)
            groups = notification.getGroupTarget().split(",");

        //dedupe results since groups can share the same users
        HashSet<String> set = new HashSet<String>();
        // Example: group dev holds {a, b} and group qa holds {b, c}; the set ends as {a, b, c}, so
        // 3 is returned rather than 4.
        for (String group : groups)
        {
            set.addAll(licenseCounter.getUserNamesInGroup(group));
        }

        return set.size();
    }

    @Override
    @Transactional
    public NotificationCount getNotificationCount(String projectKey)
    {
        // Any exception from the count queries is logged at debug level and turned into a null
        // result, so callers must handle null.
        try
        {
            NotificationCount notificationCount = new NotificationCount();
            Query activeQuery = null;
            Query inActiveQuery  = null;
            // With a key, only notifications that filter on projects are counted. Key "AB" matches
            // the stored value ":AB::CD:" through "%:AB:%", while key "A" does not, because the
            // pattern needs the colons on both sides.
            if (StringUtils.isNotBlank(projectKey))
            {
                // Target projects are stored colon-wrapped, as ":A::B:", so the key is matched as
                // ":<key>:" anywhere in the value, as the project's list does.
                activeQuery = Query.select().where("ACTIVE = ? AND FILTER_PROJECT = ? AND TARGET_PROJECT LIKE ? ", true, true, "%:" + projectKey + ":%");
                inActiveQuery = Query.select().where("ACTIVE = ? AND FILTER_PROJECT = ? AND TARGET_PROJECT LIKE ? ", false, true, "%:" + projectKey + ":%");
            }
            else
            {
                // Without a key, every notification is counted by its ACTIVE flag alone, project
                // targeting aside.
                activeQuery = Query.select().where("ACTIVE = ? ", true);
                inActiveQuery = Query.select().where("ACTIVE = ? ", false);
            }
            // The two counts come from separate queries, so a notification toggled between them
            // can be counted in both or in neither.
            notificationCount.setActiveNotificationCount( activeObjects.count(Notification.class, activeQuery));
            notificationCount.setInActiveNotificationCount( activeObjects.count(Notification.class,inActiveQuery));
            return notificationCount;
        }
        catch(Exception e)
        {
            logger.debug("Error while fetching the notification count", e);
            return null;
        }
    }

    @Override
    public Notification[] getNotifications(Query query) {
        // Runs the caller's query unchanged against the notification table.
        return activeObjects.find(Notification.class, query);
    }

    @Override
    @Transactional
    public NotificationCacheList getAllNotificationsForAnonymous(String anonymousId, String type)
    {
        // type must not be null, since equals is called on it. Example: entries typed null,
        // "intercept" and "banner"; type "intercept" keeps the first two, type "banner" keeps only
        // the third.
        boolean isInterceptRequest = type.equals("intercept");
        NotificationCacheList cacheList = getAllNotificationsForAnonymous(anonymousId);
        if (cacheList != null)
        {
            List<NotificationCacheEntry> filteredEntries = new ArrayList<NotificationCacheEntry>();
            for (NotificationCacheEntry notificationCacheEntry : cacheList.getEntries())
            {
                if (isInterceptRequest) {

                    if (notificationCacheEntry.getType() == null) {
                        // entries without a type count as intercept
                        filteredEntries.add(notificationCacheEntry);

                    } else if (notificationCacheEntry.getType().equals("intercept")) {
                        filteredEntries.add(notificationCacheEntry);

                    }
                } else if (type.equals(notificationCacheEntry.getType())){
                    // Outside intercept requests the match is exact, so entries with a null type
                    // are left out.
                    filteredEntries.add(notificationCacheEntry);
                }
            }

            // The filtered result is a new list; the cached full list stays as it was.
            return new NotificationCacheList(filteredEntries);
        }
        return new NotificationCacheList(new ArrayList<NotificationCacheEntry>());
    }


    @Override
    @Transactional
    public NotificationCacheList getAllNotificationsForAnonymous(String anonymousId)
    {
        logger.debug("Fetching notifications for anonymous");
        // This key form is what confirmNotificationForAnonymous removes later by matching the
        // prefix "<anonymousId>:".
        String cacheKey = anonymousId + ":" + "all";
        NotificationCacheList cacheList;
        // getAnonCacheEntry returns null both when nothing is cached and when the cached list has
        // expired.
        cacheList = getAnonCacheEntry(cacheKey);


        if (cacheList != null)
            return cacheList;

        /* otherwise, loop through and construct the list */
        List<NotificationCacheEntry> notifications = new ArrayList<NotificationCacheEntry>();
        // Only notifications that are active, open to anonymous viewers and currently TEMP_ACTIVE
        // are read; TEMP_ACTIVE itself is kept up to date by handleNotificationStatus.
        for (Notification notification : activeObjects.find(Notification.class, Query.select().where(" ACTIVE = ? AND ANONYMOUS = ? AND TEMP_ACTIVE = ? ", true, true, true)))
        {
            //skip notifications this anonymous user has already approved
            boolean hasApproved = false;
            // Scans every anonymous acceptor of the notification; the loop keeps going after a
            // match, and the flag only moves from false to true.
            for (AnonUser anonUser : notification.getAnonUsers())
            {
                if (anonUser.getAnonId().equals(anonymousId))
                    hasApproved = true;
            }

            if (!hasApproved)
                notifications.add(convertToCache(notification));
        }
        cacheList = new NotificationCacheList(notifications);
        // The cache stores the string form, which getAnonCacheEntry turns back into a list through
        // the NotificationCacheList(String) constructor, so those two forms must stay in step.
        getAnonCache().put(cacheKey, cacheList.toString());

        return cacheList;
    }

    /**
     * Called after every save, delete and reset. It updates the change token, then removes every
     * entry from both caches, whichever notification changed, so each viewer's next request
     * rebuilds its list from the database.
     */
    public void handleNotificationLifeCycleEvent()
    {
        tokenChangeService.updateToken();
        if (getUserCache() != null)
            getUserCache().removeAll(); //new or modified (or deleted) notification, so dump user cache
        if (getAnonCache() != null)
            getAnonCache().removeAll(); //new or modified notification, so dump guest cache

    }



    /**
     * Recomputes TEMP_ACTIVE for an active, date-restricted notification as of now, then prunes
     * targets that no longer exist, and saves only if either step changed something. Returns true
     * when it saved. Saving goes through saveNotification, so each change also empties both
     * caches.
     */
    @Override
    @Transactional
    public boolean handleNotificationStatus(Notification notification, Date now){
        boolean shouldPersist = false;
        // isTrue treats a null Boolean as false, so notifications with either flag unset skip the
        // date logic and only run the validations below.
        if(isTrue(notification.getActive()) && isTrue(notification.getDateRestrict())){
            boolean tempActive = isTrue(notification.getTempActive());
            // With custom recurrence the first set flag wins, in the order recurring, running,
            // weekly; if none is set, TEMP_ACTIVE is left alone.
            if(isTrue(notification.getCustomRecurrenceOption())){
                if(isTrue(notification.getRecurringTypeOption())){
                    boolean derivedTempActive = isActiveNotification(notification,RECURRING, now);
                    shouldPersist = flipTempActive(notification,tempActive,derivedTempActive);
                }else if(isTrue(notification.getRunningTypeOption())){
                    boolean derivedTempActive = isActiveNotification(notification,RUNNING, now);
                    shouldPersist = flipTempActive(notification,tempActive,derivedTempActive);
                } else if(isTrue(notification.getRecurringWeeklyType())){
                   	boolean derivedTempActive =  isActiveNotification(notification,WEEKLY_RECURRING, now);
                   	shouldPersist = flipTempActive(notification, tempActive, derivedTempActive);
                }
            }else{
                Date startDate = notification.getStartDate();
                Date endDate = notification.getEndDate();
                boolean derivedTempActive = false;
                // Both bounds are exclusive. Example: start 09:00, end 17:00; now 12:00 gives
                // true, while now exactly 17:00 gives false and switches the notification off.
                if(now.after(startDate) && now.before(endDate)){
                    derivedTempActive = true;
                }
                shouldPersist = flipTempActive(notification,tempActive,derivedTempActive);
            }
         }
       // The compound assignment always runs the validations, even after a flip, and the save is
       // needed if either step reports a change.
       shouldPersist |= handleGenericValidations(notification);

        if(shouldPersist){
            saveNotification(notification);
        	return true;
        }
        return false;
    }

    /**
     * For an active notification, asks invalidNotificationService for each target kind's missing
     * names as a comma-separated string and strips them from the target. When nothing is left, it
     * clears the target and turns that filter off. Returns true if any target was rewritten; an
     * exception is logged and gives false, but setters already applied stay on the entity.
     */
    private boolean handleGenericValidations(Notification notification){
        try{
            // Inactive notifications are never rewritten here, whatever their targets hold.
            if(isFalse(notification.getActive())){
                return false;
            }

            boolean isUpdated = false;
            // Targeted group missed
            String missedTargetGroups = invalidNotificationService.getMissedTargetGroups(notification.getFilterGroups(), notification.getGroupTarget());
            // Target projects missed
            String missedTargetProjects = invalidNotificationService.getMissedTargetProjects(notification.getFilterProject(), notification.getTargetProject());

            if (isNotBlank(missedTargetGroups)) {
                // Groups, categories, roles and users are comma lists, while projects are
                // colon-wrapped, which the last argument selects.
                String groups = removeMissedEntities(notification.getGroupTarget(), missedTargetGroups, false);
                // removeMissedEntities returns null only when the target or missed list is blank,
                // so any non-null result marks the notification as updated, even if the rebuilt
                // string equals the old one.
                if (groups != null) {
                    isUpdated = true;
                    notification.setGroupTarget(groups);

                    // Example: target "g1" with "g1" missing rebuilds to "", so group filtering is
                    // switched off and the target set to null rather than left empty.
                    if(StringUtils.isBlank(groups)) {
                        notification.setFilterGroups(FALSE);
                        notification.setGroupTarget(null);
                    }
                }
            }

            if (isNotBlank(missedTargetProjects)) {
                // Example: target ":A::B:" with "B" missing becomes ":A:"; if both are missing it
                // becomes "" and project filtering is switched off.
                String projects = removeMissedEntities(notification.getTargetProject(), missedTargetProjects, true);
                if (projects != null) {
                    isUpdated = true;
                    notification.setTargetProject(projects);

                    if(StringUtils.isBlank(projects)) {
                        notification.setFilterProject(FALSE);
                        notification.setTargetProject(null);
                    }
                }
            }

            // Project categories are checked only for the two application types named here;
            // project roles, below, only for the second of them.
            if("CONFLUENCE".equals(licenseCounter.getApplicationType())
                    || "JIRA".equals(licenseCounter.getApplicationType())) {
                //Invalid Project Category Validation
                String missedProjectCategories = invalidNotificationService.getMissedTargetProjectCategories(notification);
                if (isNotBlank(missedProjectCategories)) {
                    String projectCategories = removeMissedEntities(notification.getTargetCategories(), missedProjectCategories, false);
                    if (projectCategories != null) {
                        isUpdated = true;
                        notification.setTargetCategories(projectCategories);
                        if(StringUtils.isBlank(projectCategories)) {
                            notification.setFilterCategory(FALSE);
                            notification.setTargetCategories(null);
                        }
                    }
                }
            }

            if("JIRA".equals(licenseCounter.getApplicationType())) {
                //Invalid Project Roles Validation
                String missedProjectRoles = invalidNotificationService.getMissedTargetProjectRoles(notification);
                if (isNotBlank(missedProjectRoles)) {
                    String projectRoles = removeMissedEntities(notification.getTargetProjectRole(), missedProjectRoles, false);
                    if (projectRoles != null) {
                        isUpdated = true;
                        notification.setTargetProjectRole(projectRoles);
                        if(StringUtils.isBlank(projectRoles)) {
                            notification.setFilterProjectRole(FALSE);
                            notification.setTargetProjectRole(null);
                        }
                    }
                }
            }

            // Target users are checked last and for every application type; the same empty-result
            // rule turns off user filtering.
            String missedTargetUsers = invalidNotificationService.getMissedTargetUsers(notification.getFilterUser(), notification.getTargetUser());
            if (isNotBlank(missedTargetUsers)) {
                String users = removeMissedEntities(notification.getTargetUser(), missedTargetUsers, false);
                if (users != null) {
                    isUpdated = true;
                    notification.setTargetUser(users);

                    if(StringUtils.isBlank(users)) {
                        notification.setFilterUser(FALSE);
                        notification.setTargetUser(null);
                    }
                }
            }

            // Equivalent to returning isUpdated: false when no target kind was rewritten.
            if(!isUpdated) {
                return false;
            }
            return true;
        } catch(Exception e){
           logger.debug("Announcer : Exception while validating the notification",e);
        }
        return false;
    }

    /**
     * Read-only counterpart of the validations above. It runs the same lookups for groups,
     * projects, categories and roles but leaves the notification as it is. Each kind with missing
     * names is written to its DTO field, and the DTO is marked invalid; the same DTO instance is
     * returned.
     */
    @Override
    public NotificationDTO getValidationErrors(NotificationDTO notificationDTO, Notification notification){
        // Targeted group missed
        String missedTargetGroups = invalidNotificationService.getMissedTargetGroups(notification.getFilterGroups(), notification.getGroupTarget());
        // Target projects missed
        String missedTargetProjects = invalidNotificationService.getMissedTargetProjects(notification.getFilterProject(), notification.getTargetProject());

        // Invalid is only ever set to TRUE here, never back to FALSE, so a DTO already marked
        // invalid stays so.
        if (isNotBlank(missedTargetGroups)) {
            //set missed groups in DTO
            notificationDTO.setMissedGroups(missedTargetGroups);
            notificationDTO.setInvalid(Boolean.TRUE);
        }

        if (isNotBlank(missedTargetProjects)) {
            //set missed projects in DTO
            notificationDTO.setMissedProjects(missedTargetProjects);
            notificationDTO.setInvalid(Boolean.TRUE);
        }

        if("CONFLUENCE".equals(licenseCounter.getApplicationType())
                || "JIRA".equals(licenseCounter.getApplicationType())) {
            //Invalid Project Category Validation
            String missedProjectCategories = invalidNotificationService.getMissedTargetProjectCategories(notification);
            if (isNotBlank(missedProjectCategories)) {
                //set missed project categories in dto
                notificationDTO.setMissedProjectCategories(missedProjectCategories);
                notificationDTO.setInvalid(Boolean.TRUE);
            }
        }

        if("JIRA".equals(licenseCounter.getApplicationType())) {
            //Invalid Project Roles Validation
            String missedProjectRoles = invalidNotificationService.getMissedTargetProjectRoles(notification);
            if (isNotBlank(missedProjectRoles)) {
                //set missed project roles in dto
                notificationDTO.setMissedProjectRoles(missedProjectRoles);
                notificationDTO.setInvalid(Boolean.TRUE);
            }
        }

        return notificationDTO;
    }

    /**
     * Writes TEMP_ACTIVE only when the stored and derived values differ. Example: stored true and
     * derived false sets false and returns true; equal values change nothing and return false.
     */
    public boolean flipTempActive(Notification notification, boolean tempActive,boolean derivedTempActive){
        if(tempActive ^ derivedTempActive){
            notification.setTempActive(derivedTempActive);
            return true;
        }
        return false;
    }


    /**
     * Builds the list of notifications a signed-in user still has to see. A cached list under
     * "<userKey>:all" is returned as is; otherwise active TEMP_ACTIVE notifications are checked
     * for dates, approval and targeting, and the result is cached. Project, category and role
     * targeting are not evaluated here; their settings are copied into each entry by
     * convertToCache.
     */
    @Override
    @Transactional
    public NotificationCacheList getAllNotificationsForUser(UserProfile userProfile)
    {
        String username = userProfile.getUsername();
        String userKey = userProfile.getUserKey().getStringValue();
        // Drops any entry kept under the username form of the key, so only the user-key entry can
        // be served.
        if (getUserCache() != null)
            getUserCache().remove(username + ":" + "all");
        String cacheKey = userKey + ":" + "all";

        NotificationCacheList cacheList;
        cacheList = getUserCacheEntry(cacheKey);
        if (cacheList != null)
        {
            logger.debug("Found and will return the cacheList for user:" + cacheList);
            return cacheList;
        }
        else
        {
            logger.debug("Unable to find the cacheList for user. Will make a db call.");
            /* otherwise, loop through and construct the list */
            List<NotificationCacheEntry> notifications = new ArrayList<NotificationCacheEntry>();
            // getNotificationUser creates the user's row if it does not exist yet, so a list
            // request can write to the database.
            NotificationUser notificationUser = getNotificationUser(userProfile);
            // Notifications whose TEMP_ACTIVE is false are never shown, whatever their dates say.
            Notification[] tempActiveNotifications = activeObjects.find(Notification.class, Query.select().where(" ACTIVE = ? AND TEMP_ACTIVE = ? ", true, true));
            for (Notification notification : tempActiveNotifications)
            {
                logger.debug("Looping thru the list of notifications to check if the user has approved or not. notification title:" + notification.getTitle());
                // Only date-restricted notifications go through the start-date and recurrence
                // checks in shouldProcessNotification; the rest are shown on the flags alone.
                if(isTrue(notification.getDateRestrict())) {
                    boolean shouldContinue = shouldProcessNotification(notification, userKey);
                    if(!shouldContinue) {
                        continue;
                    }
                }

                //don't show the notification if the user below has approved
                boolean hasApproved = false;

                // At most one acceptance row is used, the first one the query returns.
                NotificationToNotificationUser notificationToUser = getNotificationToUser(notification.getID(), notificationUser.getID());
                if(notificationToUser != null) {
                    // For the three recurring kinds an acceptance lasts only for the calendar day
                    // it was made on; for others it lasts until reset or unconfirm.
                    if (notification.getRecurringTypeOption() || notification.getRunningTypeOption() || isTrue(notification.getRecurringWeeklyType())) {

                        // Dates are compared as yyyyMMdd text in the JVM's default time zone.
                        // Example: accepted at 08:00 and viewed at 23:00 the same day counts as
                        // approved, while an acceptance from the previous day is deleted below.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

                        Date acceptedDate = notificationToUser.getAcceptDate();
                        Date currDate = new Date();
                        //an acceptance made today counts as approved
                        if (sdf.format(acceptedDate).equals(sdf.format(currDate))) {
                            hasApproved = true;
                            logger.debug("user with userkey:" + userKey + " has approved the notification:" + notification.getTitle());
                        } else if (acceptedDate.before(currDate)) {
                            //implies the user had already approved the notification and this was a day in past
                            //so,unapprove so that user is prompted again.
                            unConfirmThisNotificationForUser(notification.getID(), userProfile);
                            // The acceptance row and this user's cached key are removed, so the
                            // user is prompted again. An acceptance dated after now matches
                            // neither branch and also leaves the notification unapproved.
                            hasApproved = false;
                        }
                    } else if (!notification.getCustomRecurrenceOption()) {
                        // Non-recurring notifications without custom recurrence stay approved once
                        // accepted. With custom recurrence but none of the three kinds set, the
                        // notification is never treated as approved.
                        hasApproved = true;
                        logger.debug("user with userkey:" + userKey + " has approved the notification:" + notification.getTitle());
                    }
                }


                // if the user hasn't approved, check if targeted
                if (!hasApproved)
                {
                    //check if filtering on usernames
                    if (notification.getFilterUser()) {
                        // Targeting is tested against userManager.getRemoteUser(), the user of the
                        // current request, so the result matches userProfile only when both are
                        // the same user.
                        if (AnnouncerHelper.isUserInTargetList(userManager.getRemoteUser(), notification.getTargetUser())) {
                            notifications.add(convertToCache(notification));
                            logger.debug("Notification added to the cache list: User " + userKey + " has been targeted for notification " + notification.getTitle());
                        }

                    } else {
                        //check if filtering on groups
                        if (notification.getFilterGroups())
                        {
                            // With group filtering on but a null or empty group target, the
                            // notification is not added at all.
                            if(notification.getGroupTarget() != null && !notification.getGroupTarget().isEmpty()){
                                // groupTarget may hold several groups, so check each of them
                                if (isUserInGroups(notification)) {
                                    // Membership in any one of the listed groups is enough.
                                    notifications.add(convertToCache(notification));
                                    logger.debug("Inside notification.getFilterGroups()... user with userkey:" + userKey + " has approved the notification:" + notification.getTitle());
                                }
                            }

                        }
                        else
                        {
                            // With neither user nor group filtering, every user who has not
                            // approved gets the notification.
                            notifications.add(convertToCache(notification));
                            logger.debug("Not inside filteredGroups user with userkey:" + userKey + " has approved the notification:" + notification.getTitle());
                        }
                    }
                }
            }
            cacheList = new NotificationCacheList(notifications);
            // The string form is stored under the user-key key; unconfirm, confirm and migration
            // remove it by prefix.
            getUserCache().put(cacheKey, cacheList.toString());
            logger.debug("Returning cacheList.toString:" + cacheList.toString());

            return cacheList;
        }
    }



    /**
     * Splits the target on commas and stops at the first group that AnnouncerHelper reports for
     * the user. Names are not trimmed, so "dev, qa" tests " qa" with a leading space.
     */
    private boolean isUserInGroups(Notification notification){
        String[] groups = notification.getGroupTarget().split(",");
        boolean found = false;
        for (String group : groups)
        {
            if (AnnouncerHelper.isUserInGroup(userManager, group)) {
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    public NotificationCacheList getAllNotificationsForUser(UserProfile user,String type)
    {
        // Same filter as the anonymous variant: "intercept" also keeps entries with a null type,
        // any other type needs an exact match, and type must not be null.
        boolean isInterceptRequest = type.equals("intercept");
        // The full list comes from the cache or the database through the single-argument overload,
        // which never returns null.
        NotificationCacheList cacheList = getAllNotificationsForUser(user);
        if (cacheList != null)
        {
            List<NotificationCacheEntry> filteredEntries = new ArrayList<NotificationCacheEntry>();

            for (NotificationCacheEntry notificationCacheEntry : cacheList.getEntries())
            {
                if (isInterceptRequest) {
                    if (notificationCacheEntry.getType() == null) {
                        // entries without a type count as intercept
                        filteredEntries.add(notificationCacheEntry);

                    } else if (notificationCacheEntry.getType().equals("intercept")) {
                        filteredEntries.add(notificationCacheEntry);
                    }
                } else if (type.equals(notificationCacheEntry.getType())){
                    filteredEntries.add(notificationCacheEntry);
                }
            }

            return new NotificationCacheList(filteredEntries);
        }
        return new NotificationCacheList(new ArrayList<NotificationCacheEntry>());
    }

    @Override
    public List<Notification> getAllConfirmedNotificationsForUser(UserProfile user)
    {
        // Returns the notifications linked to the user's row, creating that row first if it is
        // missing.
        NotificationUser notificationUser = getNotificationUser(user);
        return Arrays.asList(notificationUser.getNotifications());
    }


    /**
     * Same lookup for an anonymous id; getNotificationAnon creates the AnonUser row when none
     * exists.
     */
    private List<Notification> getAllConfirmedNotificationsForAnonymous(String anonId)
    {
        AnonUser anonUser = getNotificationAnon(anonId);
        return Arrays.asList(anonUser.getNotifications());
    }

    @Override
    public void unConfirmThisNotificationForUser(int id, UserProfile user) {
        // Deletes every acceptance row for this notification and user, then removes the first
        // cache key starting with "<userKey>:".
        NotificationUser notificationUser = getNotificationUser(user);
        for (NotificationToNotificationUser notificationToNotificationUser : activeObjects.find(NotificationToNotificationUser.class, Query.select().where(" NOTIFICATION_ID = ? AND NOTIFICATION_USER_ID = ? ", id, notificationUser.getID())))
        {
            activeObjects.delete(notificationToNotificationUser);
        }
        if( getUserCache() !=null) {
            for (Object kObj : getUserCache().getKeys()) {
                // The break stops after the first matching key; within this class only
                // "<userKey>:all" is ever put, so one removal clears that user's list.
                if (((String) kObj).startsWith(user.getUserKey().getStringValue() + ":")) {
                    //e.g. admin:all or admin:anon or admin:intercept
                    getUserCache().remove(kObj);
                    break;
                }
            }
        }
    }


    @Override
    public boolean confirmNotificationForUser(int notificationId, UserProfile user)
    {
        // -1 is stored as the dwell time when none is supplied.
        return confirmNotificationForUser(notificationId, user, -1);
    }

    /**
     * Tells whether a date-restricted notification may be shown or confirmed at this moment. It
     * rejects a start date later than now, then applies the first custom recurrence kind that is
     * set; the recurring kind also needs an end date later than now. For notifications without
     * custom recurrence only the start date is checked here.
     */
    private boolean shouldProcessNotification(Notification notification,String userKey){
        logger.debug("in date restrict");
        //implies the user should be showed this notification according to dates
        Date now = new Date();
        // Compared in epoch milliseconds; a start equal to now passes.
        if(notification.getStartDate().getTime() > now.getTime()){
            logger.error("Start date:"+notification.getStartDate().getTime() + ":new Date().getTime():"+new Date().getTime());
            logger.error(userKey + " user is trying to acknoledge the notification before "
                    + "the start date. It will be ignored");
            return false;
        }else if(notification.getCustomRecurrenceOption() && notification.getRecurringTypeOption()){
            logger.debug("getCustomRecurrenceOption && getRecurringTypeOption");
            Date currentDate = new Date();
            // An end equal to the current time fails this check.
            if(!notification.getEndDate().after(currentDate)){
                return false;
            }
            if(!isActiveNotification(notification, RECURRING, now)){
                return false;
            }
        }else if(notification.getCustomRecurrenceOption() && notification.getRunningTypeOption()){
            if(!isActiveNotification(notification, RUNNING, now)){
                return false;
            }
        } else if(notification.getCustomRecurrenceOption()&& isTrue(notification.getRecurringWeeklyType())) {
        	    if(!isActiveNotification(notification, WEEKLY_RECURRING, now)){
        	    	return false;
        	    }
        }
        // Reached when no check failed, including custom recurrence with none of the three kinds
        // set.
        return true;
    }

    /**
     * Records one acceptance for a signed-in user. It returns false when the user already has one,
     * when a date-restricted notification is not current, or when group filtering is on and the
     * user is in none of the groups. Otherwise it writes a bridge row dated now with the given
     * dwell time, removes the user's cached keys and returns true.
     */
    @Override
    public boolean confirmNotificationForUser(int notificationId, UserProfile user, long dwellTime)
    {
        String userName = user.getUsername();
        String userKey = user.getUserKey().getStringValue();
        logger.debug("confirming for " + notificationId + " and " + userName);
        logger.debug("confirming for " + notificationId + " and userKey " + userKey);
        // The notification must exist; the next steps read it without a null check.
        Notification notification = getThisNotification(notificationId);

        //always check for anti-spoofing users
        boolean hasAlreadyApproved = false;
        // Compares stored user keys with the caller's key over all linked users; the loop does not
        // stop at a match.
        for (NotificationUser notificationUser : notification.getNotificationUsers())
        {
            if (userKey.equals(notificationUser.getUserKey()))// one user can have one entry per notification
            {
                hasAlreadyApproved = true;
                logger.debug("User had already confired notification:" + userKey);
            }
        }
        // The date gate runs even when the user has already approved; its false result is returned
        // the same way as a refusal.
        if(isTrue(notification.getDateRestrict())) {
            boolean shouldContinue = shouldProcessNotification(notification, userKey);
            if(!shouldContinue) {
                return false;
            }
        }
        // Group membership is enforced when group filtering is on and a group target is set, as
        // the user's list does.
        if(notification.getFilterGroups() && isNotEmpty(notification.getGroupTarget()) && !isUserInGroups(notification)){
            // The same rule the list uses: filtering on, a non-empty target, and membership in
            // none of its groups.
            logger.error("Preventing userkey ["+userKey + "] to acknoledge the notification since they are not part of the target group ["+notification.getGroupTarget()+"]");
            return false;
        }

        logger.debug("User hasAlreadyApproved notification:" + hasAlreadyApproved);
        /* add data into bridge entity */
        if (!hasAlreadyApproved)
        {
            NotificationUser notificationUser = getNotificationUser(user);
            // The row is created, filled and then saved; the accept date is what the list later
            // compares day by day for recurring notifications.
            NotificationToNotificationUser notificationToNotificationUser = activeObjects.create(NotificationToNotificationUser.class);
            notificationToNotificationUser.setNotification(notification);
            notificationToNotificationUser.setAcceptDate(new Date());
            notificationToNotificationUser.setNotificationUser(notificationUser);
            notificationToNotificationUser.setDwellTime(dwellTime);
            logger.debug("Saving notifcation acceptace for User:" + notificationUser);
            notificationToNotificationUser.save();
            logger.debug("Saved notifcation acceptace for User:" + notificationUser);
            if(getUserCache()!=null) {
                //remove all because user has checked something off
                getUserCache().remove(userKey + ":");
                // Unlike unConfirmThisNotificationForUser, every key with the "<userKey>:" prefix
                // is removed here, not just the first.
                for (Object kObj : getUserCache().getKeys()) {
                    if (((String) kObj).startsWith(userKey + ":")) {
                        //e.g. admin:all or admin:anon or admin:intercept
                        getUserCache().remove(kObj);
                    }
                }
            }
        }

        //should be true since user has confirmed
        return !hasAlreadyApproved;
    }




    @Override
    public List<NotificationToNotificationUser> getNotificationToUser(int notificationId) {
        // Every acceptance row for the notification, in the order the query returns them.
        return Arrays.asList(activeObjects.find(NotificationToNotificationUser.class, Query.select().where(" NOTIFICATION_ID = ? ", notificationId)));
    }

    @Transactional
    public boolean confirmNotificationForAnonymous(int notificationId, String anonymousId)
    {
        return confirmNotificationForAnonymous(notificationId, anonymousId, -1);
    }

    /**
     * Records an anonymous acceptance. It refuses notifications not open to anonymous viewers,
     * skips the insert when this id already accepted, and has no date or group checks. It returns
     * true only when a new row was written.
     */
    @Override
    @Transactional
    public boolean confirmNotificationForAnonymous(int notificationId, String anonymousId, long dwellTime)
    {
        Notification notification = getThisNotification(notificationId);

        //only notifications open to anonymous users can be confirmed here
        if (!notification.getAnonymous())
            return false;

        //spoofing
        boolean hasAlreadyApproved = false;
        // Matches on the stored anonymous id string over every acceptor of this notification.
        for (AnonUser anonUser : notification.getAnonUsers())
        {
            if (anonUser.getAnonId().equals(anonymousId))
                hasAlreadyApproved = true;
        }

        /* add data into bridge entity */
        if (!hasAlreadyApproved)
        {
            // getNotificationAnon returns the existing row for the id or creates one.
            AnonUser anonUser = getNotificationAnon(anonymousId);
            NotificationToAnonUser notificationToAnonUser = activeObjects.create(NotificationToAnonUser.class);
            notificationToAnonUser.setNotification(notification);
            notificationToAnonUser.setAnonUser(anonUser);
            notificationToAnonUser.setDwellTime(dwellTime);
            notificationToAnonUser.save();
        }

        // The cache keys for this id are removed whether or not a row was written, so the next
        // request rebuilds its list.
        for (Object kObj : getAnonCache().getKeys())
        {
            if (((String)kObj).startsWith(anonymousId + ":") && getAnonCache() != null)
                getAnonCache().remove(kObj); //e.g. admin:all or admin:anon or admin:intercept
        }

        //should be true since user has confirmed
        return !hasAlreadyApproved;
    }

    /**
     * Looks up the user's row by user key and creates it when none matches; with several matches
     * the first is used. A null profile logs at debug level and returns null.
     */
    @Override
    public NotificationUser getNotificationUser(UserProfile user) {
        if (user == null)
        {
            logger.debug("Received null user. Cannot get Notification User.");
            return null;
        }

        String username = user.getUsername();
        String userKey = user.getUserKey().getStringValue();

        logger.debug("announcer userkey :"+userKey);


        NotificationUser[] userKeySearchResults = activeObjects.find(NotificationUser.class, Query.select().where(" USER_KEY = ? ", userKey));
        // The stored username is not compared, only the key.
        if (userKeySearchResults.length > 0)
            return userKeySearchResults[0];

        /* okay, doesn't exist, need to create it */
        NotificationUser notificationUser = activeObjects.create(NotificationUser.class);
        // New rows store both the username and the key, so rows looked up later by key also carry
        // the name the reports read.
        notificationUser.setUser(username);
        notificationUser.setUserKey(userKey); //do both for now...
        notificationUser.save();

        return notificationUser;
    }

    @Override
    @Transactional
    public AnonUser getNotificationAnon(String anonymousId)
    {
        //if no data recorded for anon yet, save it and get an id
        AnonUser[] searchResults = activeObjects.find(AnonUser.class, Query.select().where(" ANON_ID = ? ", anonymousId));
        // Finds the row for the anonymous id or creates one; an existing row with no created date
        // gets the current time and is saved before it is returned.
        if (searchResults.length > 0)
        {
            if (searchResults[0].getCreated() == null)
            {
                searchResults[0].setCreated(new Date());
                searchResults[0].save();
            }
            return searchResults[0];
        }

        //no anon user record yet, create row
        AnonUser anonUser = activeObjects.create(AnonUser.class);
        anonUser.setAnonId(anonymousId);
        anonUser.setCreated(new Date());
        anonUser.save();
        return anonUser;
    }

    @Override
    @Transactional
    public long getAnonDwellTime(int notificationId, int anonId)
    {
        // Only the first matching row is read; a missing row or a null dwell time both give 0.
        NotificationToAnonUser[] notificationToAnonUsers = activeObjects.find(NotificationToAnonUser.class, Query.select().where(" NOTIFICATION_ID = ? AND ANON_USER_ID = ? ", notificationId, anonId));
        if (notificationToAnonUsers != null && notificationToAnonUsers.length > 0)
        {
            NotificationToAnonUser notificationToAnonUser = notificationToAnonUsers[0];
            if (notificationToAnonUser.getDwellTime() == null)
                return 0L;
            return notificationToAnonUser.getDwellTime();
        }
        return 0L;
    }

    @Override
    @Transactional
    public long getTotalAnonDwellTime(int notificationId)
    {
        // An unknown id gives 0. Otherwise the stored TotalAnonDwell, which resetNotification sets
        // to 0, is added to the sum of every anonymous row's dwell time; for example 500 stored
        // plus rows of 100 and 50 gives 650.
        Notification theNotification = getThisNotification(notificationId);
        if (theNotification == null)
            return 0L;

        long totalDwellTime = 0L;

        if (theNotification.getTotalAnonDwell() != null)
            totalDwellTime = theNotification.getTotalAnonDwell();

        for (NotificationToAnonUser notificationToAnonUser : activeObjects.find(NotificationToAnonUser.class, Query.select().where(" NOTIFICATION_ID = ?  ", notificationId)))
        {
            if (notificationToAnonUser != null && notificationToAnonUser.getDwellTime() != null)
                totalDwellTime += notificationToAnonUser.getDwellTime();
        }

        return totalDwellTime;
    }

    @Override
    @Transactional
    public long getTotalUserDwellTime(int notificationId)
    {
        Notification theNotification = getThisNotification(notificationId);
        if (theNotification == null)
            return 0L;

        long totalDwellTime = 0L;
        // Rows with a null dwell time are skipped; every other stored value, including -1 from
        // confirmations made without a dwell time, is added.
        for (NotificationToNotificationUser notificationToNotificationUser : activeObjects.find(NotificationToNotificationUser.class, Query.select().where(" NOTIFICATION_ID = ?  ", notificationId)))
        {
            if (notificationToNotificationUser != null && notificationToNotificationUser.getDwellTime() != null)
                totalDwellTime += notificationToNotificationUser.getDwellTime();
        }

        return totalDwellTime;
    }

    @Override
    @Transactional
    public Map<Integer, Date> getNotificationMapForNotification(int id)
    {
        Map<Integer, Date> userMap = new HashMap<Integer, Date>();
        // The map is keyed by the bridge row's own ID, not by the user, and holds that row's
        // accept date.
        for (NotificationToNotificationUser notificationToNotificationUser : activeObjects.find(NotificationToNotificationUser.class, Query.select().where(" NOTIFICATION_ID = ? ", id)))
            userMap.put(notificationToNotificationUser.getID(), notificationToNotificationUser.getAcceptDate());

        return userMap;
    }

    @Override
    @Transactional
    public void deleteAnonUser(int notificationId, String anonId)
    {
        // getNotificationAnon creates a row for an unknown id, and since such a row has no
        // acceptances it is then deleted again below.
        AnonUser anonUser = getNotificationAnon(anonId);
        boolean deleteThis = true;

        // Rows for this notification are deleted; any row for another notification keeps the
        // anonymous user. Example: rows for notifications 3 and 7 and notificationId 3 delete the
        // first row and keep the user.
        for (NotificationToAnonUser notificationToAnonUser : activeObjects.find(NotificationToAnonUser.class, Query.select().where(" ANON_USER_ID = ? ", anonUser.getID())))
        {
            if (notificationId == notificationToAnonUser.getNotification().getID())
                activeObjects.delete(notificationToAnonUser);
            else
                deleteThis = false;
        }

        //if the anon user has no other associations once we get rid of this one, get rid of them too...
        if (deleteThis)
            activeObjects.delete(anonUser);
    }

    @Override
    @Transactional
    public void migrateFromAnonToReal(String anonId, UserProfile user)
    {
        // Moves each anonymous acceptance to the signed-in user, then deletes the anonymous rows
        // and the AnonUser itself, and clears that user's cached keys.
        AnonUser anonUser = getNotificationAnon(anonId);
        for (NotificationToAnonUser notificationToAnonUser : activeObjects.find(NotificationToAnonUser.class, Query.select().where(" ANON_USER_ID = ? ", anonUser.getID())))
        {
            int id = notificationToAnonUser.getNotification().getID();
            // This goes through the usual confirm path, so date and group checks apply, -1 is
            // stored as the dwell time, and the boolean result is ignored; the anonymous row is
            // deleted whatever it returns.
            confirmNotificationForUser(id, user);
            activeObjects.delete(notificationToAnonUser);
        }
        activeObjects.delete(anonUser);

        //cycle through users
        for (Object kObj : getUserCache().getKeys())
        {
            if (((String)kObj).startsWith(user.getUserKey().getStringValue() + ":") && getUserCache() != null)
                getUserCache().remove(kObj); //e.g. <userKey>:all
        }
    }

    @Override
    public List<Notification> getAllResetEnabledNotifications()
    {
        // Returns every notification whose RESET_BUTTON flag is set, active or not.
        return Arrays.asList(activeObjects.find(Notification.class, Query.select().where("RESET_BUTTON = ? ", true)));
    }

    @Override
    @Transactional
    public void resetNotification(Notification notification)
    {
        //kill off all acceptances
        deleteTheseItems(NotificationToNotificationUser.class, Query.select().where(" NOTIFICATION_ID = ? ", notification.getID()));
        // Both kinds of acceptance are removed in batches, so users and anonymous viewers are all
        // prompted again.
        deleteTheseItems(NotificationToAnonUser.class, Query.select().where(" NOTIFICATION_ID = ? ", notification.getID()));

        //update extrinsic fields
        notification.setTotalAnonDwell(0L);
        // The anonymous totals are zeroed so getTotalAnonDwellTime restarts from 0;
        // saveNotification then persists this and empties the caches.
        notification.setNumAnon(0);
        saveNotification(notification);

        //this also dumps stale cache entries and updates token
        handleNotificationLifeCycleEvent();
    }

    @Override
    @Transactional
    public List<NotificationUser> getAllNotificationUsers() {
        return Arrays.asList(activeObjects.find(NotificationUser.class)); //listify it!
    }

    @Override
    @Transactional
    public List<NotificationUser> getAllNotificationUsersWithKeyNull() {
        // Returns the user rows that were saved without a user key.
        return Arrays.asList(activeObjects.find(NotificationUser.class,Query.select().where("USER_KEY IS NULL"))); //listify it!
    }

    @Transactional
    private void deleteTheseItems(Class entityClass, Query baseQuery)
    {
        //delete in batches of 1000 rows
        Query batchQuery = baseQuery.limit(1000);
        // The same limited query is run again after each delete; since deleted rows no longer
        // match, each pass returns the next batch. Example: 2500 rows are removed in passes of
        // 1000, 1000 and 500, and the fourth find returns nothing.
        RawEntity[] selection = activeObjects.find(entityClass, batchQuery);
        while (selection.length != 0)
        {
            // The whole batch is deleted in one call.
            activeObjects.delete(selection);
            selection = activeObjects.find(entityClass, batchQuery);
        }
    }

    private NotificationCacheEntry convertToCache(Notification notification)
    {
        NotificationCacheEntry cacheEntry = new NotificationCacheEntry();
        // Copies the fields the client needs into a cache entry; numeric fields stay at the
        // entry's own default when null, and null target strings become placeholders so the
        // serialized list holds no nulls.
        cacheEntry.setID(notification.getID());
        cacheEntry.setTitle(notification.getTitle());
        cacheEntry.setHtml(notification.getHtml());
        cacheEntry.setDescription(notification.getDescription());
        cacheEntry.setFormat(notification.getFormat());
        cacheEntry.setType(notification.getType());
        cacheEntry.setIsRequired(notification.getIsRequired());
        cacheEntry.setAnonymous(notification.getAnonymous());
        cacheEntry.setFilterGroups(notification.getFilterGroups());

        //only copy non-null values
        if (notification.getNumAnon() != null)
            cacheEntry.setNumAnon(notification.getNumAnon());

        //ditto
        if (notification.getTotalAnonDwell() != null)
            cacheEntry.setTotalAnonDwell(notification.getTotalAnonDwell());

        //can't have null group target
        if (notification.getGroupTarget() != null)
            cacheEntry.setGroupTarget(notification.getGroupTarget());
        else
            cacheEntry.setGroupTarget("");

        //can't have null target project
        if (notification.getTargetProject() != null)
            cacheEntry.setTargetProject(notification.getTargetProject());
        else
            cacheEntry.setTargetProject("::");

        // The remaining flags and targets are copied as they are, nulls included, with no
        // placeholder.
        cacheEntry.setActive(notification.getActive());

        cacheEntry.setButtonText(notification.getButtonText());

        cacheEntry.setFilterProject(notification.getFilterProject());

        cacheEntry.setDelayButton(notification.getDelayButton());

        cacheEntry.setDisplayType(notification.getDisplay());

        cacheEntry.setShowButton(notification.getShowButton());

        cacheEntry.setFilterProjectCategory(notification.getFilterCategory());

        cacheEntry.setTargetProjectCategories(notification.getTargetCategories());

        cacheEntry.setFilterProjectRole(notification.getFilterProjectRole());

        cacheEntry.setTargetProjectRole(notification.getTargetProjectRole());

        cacheEntry.setNewUser(notification.getNewUserOption());

        cacheEntry.setFilterUser(notification.getFilterUser());

        // A null user target becomes "", matching the group target handling above.
        if (notification.getTargetUser() != null)
            cacheEntry.setTargetUser(notification.getTargetUser());
        else
            cacheEntry.setTargetUser("");

        return cacheEntry;
    }


    /**
     * @return the cacheList if found in cache, null if there is no cache list in cache (not found)
     */
    private NotificationCacheList getAnonCacheEntry(String cacheKey)
    {
        /* check for anon cache for this id */
        String stringVal = (String)getAnonCache().get(cacheKey);
        // A miss returns null; a hit is parsed and compared with the current time, and an expired
        // list is removed and reported as a miss, so callers rebuild it.
        if (stringVal == null)
            return null;

        NotificationCacheList list = new NotificationCacheList(stringVal);
        if (list.getExpirationTime() < System.currentTimeMillis())
        {
            if(getAnonCache()!=null)
                getAnonCache().remove(cacheKey);
            return null;
        }
        else
        {
            return list;
        }
    }

    /**
     * @return the cacheList if found in cache, null if there is no cache list in cache (not found)
     */
    private NotificationCacheList getUserCacheEntry(String cacheKey)
    {
        /* check for user cache for this key */

        String stringVal = (String)getUserCache().get(cacheKey);
        // Same rules as getAnonCacheEntry, applied to the user cache.
        if (stringVal == null)
            return null;

        NotificationCacheList list = new NotificationCacheList(stringVal);
        if (list.getExpirationTime() < System.currentTimeMillis())
        {
            if(getUserCache()!=null)
                getUserCache().remove(cacheKey);
            return null;
        }
        else
        {
            return list;
        }
    }

    @Override
    public List<String> getPaginatedAcceptedUsers(Notification theNotification, int usersPerPage, int page) {


        // Pages are 1-based and ordered by user row id: page 3 with 20 per page gives offset 40,
        // so rows 41 to 60.
        List<NotificationToNotificationUser> notificationToNotificationUsers = Arrays.asList(
                activeObjects.find(NotificationToNotificationUser.class, Query.select().where(" NOTIFICATION_ID = ? ", theNotification.getID())
                        .order("NOTIFICATION_USER_ID ASC").offset(((page - 1) * usersPerPage)).limit(usersPerPage))
        );

        // Returns the stored username of each acceptor, which can differ from the user's current
        // name.
        return notificationToNotificationUsers.stream()
                .map(notifToNotifUser -> notifToNotifUser.getNotificationUser().getUser())
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getPaginatedTargetedUsers(Notification theNotification, int usersPerPage, int page) {
        List<String> usernames = new ArrayList<>();
        // The target is a comma list of entries split on ":", and the second part is kept,
        // trimmed. Example: "k1:alice, k2:bob,carol" gives [alice, bob], because "carol" has no
        // colon.
        String[] targetedUsers = theNotification.getTargetUser().split(",");
        for (String targetedUser : targetedUsers) {
            String[] userParts = targetedUser.split(":");
            if (userParts.length > 1) {
                String username = userParts[1].trim();
                usernames.add(username);
            }
        }

        // Implement paging using subList
        int startIndex = Math.min((page - 1) * usersPerPage, usernames.size());
        // The bounds are clamped to the list size, so a page past the end yields an empty list;
        // the result is a subList view backed by the local list.
        int endIndex = Math.min(startIndex + usersPerPage, usernames.size());

        return usernames.subList(startIndex, endIndex);
    }

    @Override
    public NotificationToNotificationUser getNotificationToUser(int id, int notificationUserID) {
        List<NotificationToNotificationUser> notifToUser =
                Arrays.asList(activeObjects.find(NotificationToNotificationUser.class,
                        Query.select().where(" NOTIFICATION_ID = ? AND NOTIFICATION_USER_ID = ?", id, notificationUserID)));
        // With several matching rows only the first is returned; with none, null.
        if (notifToUser.isEmpty())
        {
            return null;
        }
        return notifToUser.get(0);
    }

    @Override
    public int getNotificationToUserCount(int id) {
        return activeObjects.count(NotificationToNotificationUser.class, Query.select().where(" NOTIFICATION_ID = ? ", id));
    }

    @Override
    public List<com.atlassian.crowd.embedded.api.User> getNotificationToUserForReport(int notificationId, final String searchTerm) {
        final List<com.atlassian.crowd.embedded.api.User> acceptedUsers = Lists.newArrayList();
        // Streams the rows rather than loading them all at once; the listed columns are the ones
        // the streamed entities carry, including the user link read below.
        activeObjects.stream(NotificationToNotificationUser.class, Query.select("ACCEPT_DATE, DWELL_TIME, NOTIFICATION_ID, NOTIFICATION_USER_ID, ID")
                .where(" NOTIFICATION_ID = ? ", notificationId), new EntityStreamCallback<NotificationToNotificationUser, Integer>() {
            @Override
            public void onRowRead(NotificationToNotificationUser notifToNotiUser)
            {
               // Each row costs one directory lookup by the stored username.
               com.atlassian.crowd.embedded.api.User user = crowdService.getUser(notifToNotiUser.getNotificationUser().getUser());
               // With a search term, only existing active users whose name, display name or email
               // contains it (case-insensitive) are kept. Without one, every user is returned,
               // inactive users included, and null for a user no longer in the directory.
               if(StringUtils.isNoneBlank(searchTerm)) {
                   if(user != null && user.isActive() && (user.getName().toLowerCase().contains(searchTerm.toLowerCase()) ||
                           user.getDisplayName().toLowerCase().contains(searchTerm.toLowerCase()) ||
                           user.getEmailAddress().toLowerCase().contains(searchTerm.toLowerCase()))){
                       acceptedUsers.add(user);
                   }
               }
               else {
                    // Without a search term the directory result is added as is.
                    acceptedUsers.add(user);
               }
            }
        });
        return acceptedUsers;
    }

    /**
     * Requires now strictly between the start and end dates, then applies the recurrence type; an
     * unknown sub-type or a missing field gives false. Example: a RUNNING notification with
     * "weeks" and a frequency of 2 stays active for 14 days after its start date, and "months"
     * counts 30 days per unit.
     */
    @Override
    public boolean isActiveNotification(Notification notification,RecurrenceType recurrenceType,Date now){
        Calendar currCal = Calendar.getInstance();
        currCal.setTime(now);
        Date startDate = notification.getStartDate();
        Date endDate = notification.getEndDate();
        if(now.after(startDate) && now.before(endDate)){
            if(recurrenceType.equals(RecurrenceType.RECURRING)){
                String recurringType = notification.getRecurringType();
                if(isNoneBlank(recurringType) && recurringType.equals("weekly")){
                    int dayOfWeek = currCal.get(Calendar.DAY_OF_WEEK);
                    //weekly,create a mapping of current day of week to application day of week.
                    //DAY_OF_WEEK returns 1-7 while the stored day of week is 0-6
                    int notifDayOfWeek = (notification.getDayOfWeek())%7 + 1;
                    // Example: stored 0 maps to 1, Calendar.SUNDAY, and stored 6 maps to 7,
                    // Calendar.SATURDAY.
                    return dayOfWeek==notifDayOfWeek;
                }else if(isNoneBlank(recurringType) && recurringType.equals("monthly")){
                    int dayOfMonth = currCal.get(Calendar.DAY_OF_MONTH);
                    // A stored day of 31 never matches in months that have fewer days.
                    return dayOfMonth == notification.getDayOfMonth();
                }else if(isNoneBlank(recurringType) && recurringType.equals("lastDayOfMonth")) {
                    int dayOfMonth = currCal.get(Calendar.DAY_OF_MONTH);
                    // getActualMaximum gives 28, 29, 30 or 31 for the month that now falls in.
                    int lastDayOfMonth = currCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    return dayOfMonth == lastDayOfMonth;
                }
            }else if(recurrenceType.equals(RecurrenceType.RUNNING)){
                String runningType = notification.getRunningType();
                Calendar cal = Calendar.getInstance();
                cal.setTime(startDate);
                Date runningEndDate = null;
                if(isNoneBlank(runningType) && runningType.equals("days")){
                    // The window runs from the start date plus the given number of days; now must
                    // fall before that moment.
                    cal.add(Calendar.DATE, notification.getRunningFreq());
                    runningEndDate = cal.getTime();
                    return now.before(runningEndDate);
                }else if(isNoneBlank(runningType) && runningType.equals("weeks")){
                    cal.add(Calendar.DATE, notification.getRunningFreq() * 7);
                    runningEndDate = cal.getTime();
                    return now.before(runningEndDate);
                }else if(isNoneBlank(runningType) && runningType.equals("months")){
                    // Months are treated as 30 days each, so a frequency of 3 gives 90 days.
                    cal.add(Calendar.DATE, notification.getRunningFreq() * 30);
                    runningEndDate = cal.getTime();
                    return now.before(runningEndDate);
                }
            } else if (recurrenceType.equals(RecurrenceType.WEEKLY_RECURRING)) {
                String startTime = notification.getWeeklyStartTime();
                String endTime = notification.getWeeklyEndTime();
                String selectedDays = notification.getSelectedDays();

                // If any of the three settings is empty, the weekly branch falls through to false.
                if(isNotBlank(startTime) && (isNotEmpty(endTime)) && isNotEmpty(selectedDays)) {
                    String[] startTimeHHMM = startTime.split(SPLIT_TIME_DELIMITER);
                    String[] endTimeHHMM = endTime.split(SPLIT_TIME_DELIMITER);
                    // A non-numeric day entry makes parseInt throw, and the exception propagates
                    // out of this method.
                    int days[] = Arrays.asList(selectedDays.split(SPLIT_DAY_DELIMITER)).stream().mapToInt(Integer::parseInt).toArray();

                    // This Calendar holds the system's current time, so the weekday and date come
                    // from the clock rather than from now.
                    Calendar start = Calendar.getInstance();
                    //start and end are today's date with the configured start and end times
                    int day = start.get(Calendar.DAY_OF_WEEK);
                    // Selected days are compared with Calendar's 1 to 7 values directly, without
                    // the 0 to 6 mapping used for monthly and weekly recurring.
                    if(ArrayUtils.contains(days,day)) {
                        start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTimeHHMM[0]));
                        start.set(Calendar.MINUTE, Integer.parseInt(startTimeHHMM[1]));
                        start.set(Calendar.SECOND, 0);
                        start.set(Calendar.MILLISECOND, 0);

                        Calendar end = Calendar.getInstance();
                        // The end uses today's date too, so a window whose end time is earlier
                        // than its start time is never matched.
                        end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTimeHHMM[0]));
                        end.set(Calendar.MINUTE, Integer.parseInt(endTimeHHMM[1]));
                        end.set(Calendar.SECOND, 0);
                        end.set(Calendar.MILLISECOND, 0);

                        //Adjust the time to local time zone
                        Date dayStartTime = adjustTimetoLocalTimeZone(start.getTime(), notification);
                        // Both bounds are shifted by the same number of minutes before comparing.
                        Date dayEndTime = adjustTimetoLocalTimeZone(end.getTime(), notification);

                        // Both ends are exclusive: now equal to the adjusted start time gives
                        // false.
                        return now.after(dayStartTime) && now.before(dayEndTime);
                    }

                }
            }
            return false;
        }
        return false;
    }

    /**
     * Shifts a time by the notification's browserOffset plus the JVM zone's current UTC offset,
     * both counted in minutes. A null browserOffset or any parsing error returns the date
     * unchanged.
     */
    private Date adjustTimetoLocalTimeZone(Date date, Notification notification) {

        long epoch = date.getTime();
        Integer browserOffset = notification.getBrowserOffset();
        if (browserOffset == null) return date;
        try {
            // current offset of the JVM's default time zone
            Instant instant = Instant.now();
            // this zone offset returns exact GMT offset from the zone.
            String offset = ZonedDateTime.ofInstant(instant, ZoneId.systemDefault()).getOffset().toString();
            // The offset string has the form "+05:30", or "Z" for UTC.
            logger.debug("ANNOUNCER : Browser Offset : "+browserOffset+" JVM Offset : "+offset);
            // ZoneOffset prints UTC as "Z", which is one character long. On a UTC JVM the JVM's
            // part is zero, so only browserOffset is applied there.
            if (isNotBlank(offset) && offset.length() < 2)  offset = "+00:00";

            // Example: "+05:30" splits into "+05" and "30"; the sign is "+", hours 5 and minutes
            // 30, giving 330.
            String offsetArray[] = offset.split(":");
            String offsetHours, offsetMinutes;
            offsetHours = offsetArray[0];
            offsetMinutes = offsetArray[1];
            String sign = offsetHours.substring(0, 1);
            int hours = Integer.parseInt(offsetHours.substring(1, 3));
            int minutes = Integer.parseInt(offsetMinutes);
            int jvmTimeZoneOffset = (hours * 60) + minutes;
            // A "-03:00" JVM offset gives -180.
            if ("-".equals(sign)) {
                jvmTimeZoneOffset = jvmTimeZoneOffset * -1;
            }
            // Example: browserOffset -120 with a JVM offset of 330 gives 210 minutes, so the time
            // is moved 3.5 hours later.
            long offsetMinsToAdjust = browserOffset + jvmTimeZoneOffset;

            long adjustedEpoch = epoch + (offsetMinsToAdjust * 60L * 1000L);
            logger.debug("ANNOUNCER : Adjusted Time : " + new Date(adjustedEpoch));
            return new Date(adjustedEpoch);
        } catch (Exception e) {
            logger.debug("ANNOUNCER : Error while adjusting the timezone value for weekly announcements ", e);
        }
        // Reached only when parsing failed; the debug log holds the exception.
        return date;
    }

    @Override
    @Transactional
    public void saveNotificationExportStatus(Notification notification, boolean status) {

        // Saved with save() directly rather than saveNotification, so the token and the caches are
        // left as they are.
        notification.setActiveExportCsv(status);
        notification.save();
    }

    @Override
    public List<NotificationToAnonUser> getNotificationToAnonUser(int id) {
        // Every anonymous acceptance row for the notification.
        return Arrays.asList(activeObjects.find(NotificationToAnonUser.class, Query.select().where(" NOTIFICATION_ID = ? ", id)));
    }

    /**
     * Rebuilds a target list without the missed names and returns null when either input is blank.
     * Comma lists rejoin with commas, for example "g1,g2,g3" minus "g2" gives "g1,g3"; projects
     * rejoin colon-wrapped. An empty result means every entry was missing.
     */
    private String removeMissedEntities(String targetEntities, String missedEntities, boolean isProjectEntity) {
        if(isBlank(targetEntities) || isBlank(missedEntities)) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        // Splitting ":A::B:" on ":" yields "", "A", "", "B"; the blank parts are skipped below.
        String[] targetArray = isProjectEntity ? targetEntities.split(":") : targetEntities.split(",");
        String[] missedArray = missedEntities.split(",");
        // Missed names must match exactly; nothing is trimmed, so " g2" in a target is not removed
        // by "g2".
        Set<String> missedEntitySet = new HashSet<>(Arrays.asList(missedArray));

        for (String entity : targetArray) {
            if(isNotBlank(entity) && isFalse(missedEntitySet.contains(entity))) {
                if(isTrue(isProjectEntity)) {
                    // Each kept project is wrapped as ":A:", so ":A::B:" minus "A" becomes ":B:".
                    result.append(":").append(entity).append(":");
                } else {
                    result.append(entity).append(",");
                }
            }
        }
        // Only comma lists carry a trailing separator to strip; project lists end with their
        // closing colon.
        if(isFalse(isProjectEntity) && result.length() > 0 && result.charAt(result.length() - 1) == ',') {
            result.deleteCharAt(result.length() - 1);
        }
        return result.toString();
    }
}
