/*
 * Serves the admin REST API for announcement notifications: listing, creating, updating, deleting,
 * resetting and switching them on or off, plus lookups of the caller's groups and admin flag.
 * Create and update first run validateRequestData on each DTO. Then buildNotification copies the
 * DTO onto the entity, recomputes temp_active through deriveTempActiveStatus, and schedules,
 * reschedules or unschedules the recurring job before the endpoint saves. Several fields are
 * stored as packed strings: project keys as ":KEY1::KEY2:", targeted users as "userKey:username"
 * pairs joined by commas, and custom weekdays as '#'-joined numbers. The format and convert
 * helpers translate between these strings and the lists or arrays used in requests and responses.
 * All fields are final and injected, so no request state is kept between calls.
 */
package com.norsabex.rest;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.norsabex.AnnouncerHelper;
import com.norsabex.RecurrenceType;
import com.norsabex.analytics.AnnouncerAnalytics;
import com.norsabex.analytics.EventType;
import com.norsabex.ao.AnnouncerDataService;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import com.norsabex.job.RecurringAnnouncementScheduler;
import com.norsabex.licensecounters.LicenseCounter;
import com.norsabex.rest.dto.CustomRecurrenceDTO;
import com.norsabex.rest.dto.CustomWeekRecurrenceDTO;
import com.norsabex.rest.dto.DailyRecurrenceDTO;
import com.norsabex.rest.dto.NotificationUpsertDTO;
import com.norsabex.rest.dto.RecurrenceDTO;
import com.norsabex.rest.dto.SelectiveWeekRecurrenceDTO;
import com.norsabex.services.InvalidNotificationServiceImpl;
import com.norsabex.services.TokenChangeService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every endpoint sits under /admin. Most of them reject callers who are not admins, but the two
 * delete endpoints and reset also let a non-admin through when the notification is filtered to
 * projects and the caller can edit all of them.
 */
@Path("/admin")
public class NotificationEndPoint {
    /**
     * Persistence of the notification entity: lookup by id, create, save, delete and reset. It
     * also has the recurring-activity check used by deriveTempActiveStatus.
     */
    private final NotificationService notificationService;
    private final UserManager userManager;
    /**
     * Used only through currentUserCanEdit, to decide whether a non-admin may delete or reset a
     * project-filtered notification.
     */
    private final LicenseCounter licenseCounter;
    private final Logger logger = LoggerFactory.getLogger(NotificationEndPoint.class);
    private final AnnouncerAnalytics announcerAnalytics;
    /**
     * Holds the recurring jobs of custom-recurrence notifications. buildNotification schedules or
     * reschedules them, and the delete endpoints unschedule them.
     */
    private final RecurringAnnouncementScheduler recurringAnnouncementScheduler;
    /**
     * Used only by the GET listing, which reads every notification through getAllNotificationsV2.
     */
    private final AnnouncerDataService announcerDataService;
    /**
     * Its updateToken is called from deriveTempActiveStatus each time an active, date-restricted
     * notification has its temp_active recomputed.
     */
    private final TokenChangeService tokenChangeService;
    /**
     * Returns text naming the target groups or project keys that do not exist. validateRequestData
     * turns any non-blank result into a validation error.
     */
    private final InvalidNotificationServiceImpl invalidNotificationService;

    @Inject
    public NotificationEndPoint(NotificationService notificationService, UserManager userManager, LicenseCounter licenseCounter,
                                AnnouncerAnalytics announcerAnalytics, RecurringAnnouncementScheduler recurringAnnouncementScheduler, AnnouncerDataService announcerDataService, TokenChangeService tokenChangeService,
                                InvalidNotificationServiceImpl invalidNotificationService) {
        this.notificationService = notificationService;
        this.userManager = userManager;
        this.licenseCounter = licenseCounter;
        this.announcerAnalytics = announcerAnalytics;
        this.recurringAnnouncementScheduler = recurringAnnouncementScheduler;
        this.announcerDataService = announcerDataService;
        this.tokenChangeService = tokenChangeService;
        this.invalidNotificationService = invalidNotificationService;
    }

    /**
     * Deletes the notification specified
     * @param idStr id of notification to be deleted
     * @param data request data, returned as the response body
     * @return response indicating operation successful or not
     */
    @Path("/delete/{id}")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteThisNotification(@PathParam("id") String idStr, Map<String, String> data) {
        // Looks up the notification, checks the caller's rights, posts an analytics event, deletes
        // the notification and stops its recurring job if it has one. The request body is echoed
        // back on success.
        logger.debug(String.format("Deleting notification %s", idStr));

        UserKey userkey = userManager.getRemoteUserKey();
        // Integer.parseInt throws NumberFormatException for a non-numeric id, and that exception
        // leaves the method uncaught.
        Notification notification = notificationService.getThisNotification(Integer.parseInt(idStr));

        if (notification != null) {
            // not sysadmin we have to check if they can edit the project
            if (!userManager.isAdmin(userkey)) {
                // A notification without a project filter starts and stays blocked, so only an
                // admin can delete it.
                boolean blocked = true;
                if (notification.getFilterProject()) {
                    // Stored keys have the form ":KEY:" each, so ":ABC::DEF:" gives "ABC" and
                    // "DEF"; the user must be able to edit every one of them.
                    String[] pKeys = convertProjectKeysToArray(notification.getTargetProject());
                    if (pKeys != null && Arrays.stream(pKeys).allMatch(licenseCounter::currentUserCanEdit))
                        blocked = false;
                }
                if (blocked)
                    return Response.status(Response.Status.UNAUTHORIZED).build();
            }

            // The event is posted before the delete runs. The event type is sent under both the
            // "type" and "Operation" keys.
            Map<String, Object> eventDataMap = new WeakHashMap<>();
            eventDataMap.put("type", EventType.ANNOUNCEMENT_DELETED.toString());
            eventDataMap.put("Operation", EventType.ANNOUNCEMENT_DELETED.toString());
            announcerAnalytics.postEventInfo(EventType.ANNOUNCEMENT_DELETED, eventDataMap);

            notificationService.deleteNotification(notification);
            // The flag is read from the entity object already held in memory, after the delete
            // call. Only custom-recurrence notifications get a job from buildNotification, so only
            // they need unscheduling.
            if (notification.getCustomRecurrenceOption()) {
                // stop schedule job
                logger.debug(String.format("Stopping scheduled job for notification %s",notification.getTitle()));
                recurringAnnouncementScheduler.unscheduleJob(notification);
            }
            return Response.ok(data).build();
        }
        logger.debug("This notification does not exist");
        // An unknown id still answers 200 with an empty body. DELETE /notifications/{id} answers
        // 404 in the same case.
        return Response.ok().build();
    }

    /**
     * resets the notification to it's initial value
     * @param id id of notification to be updated
     * @param data request data, returned as the response body
     * @return response indicating operation successful or not
     */
    @Path("/reset/{id}")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resetThisNotification(@PathParam("id") Integer id, Map<String, String> data) {
        // Loads the notification, applies the same project-edit rule as delete, then hands the
        // entity to the service's resetNotification and echoes the request body.
        logger.debug(String.format("Resetting notification %s", id));

        UserKey userkey = userManager.getRemoteUserKey();
        Notification notification = notificationService.getThisNotification(id);
        // JAX-RS binds the path segment to an Integer. An id that matches no notification gives
        // 404 rather than the silent 200 of the POST delete.
        if (notification == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // not sysadmin we have to check if they can edit the project
        if (!userManager.isAdmin(userkey)) {
            // Same rule as delete: a non-admin passes only if the notification filters on projects
            // and every stored key is editable by them.
            boolean blocked = true;
            if (notification.getFilterProject()) {
                String[] pKeys = convertProjectKeysToArray(notification.getTargetProject());
                if (pKeys != null && Arrays.stream(pKeys).allMatch(licenseCounter::currentUserCanEdit))
                    blocked = false;
            }
            if (blocked)
                return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        notificationService.resetNotification(notification);
        return Response.ok(data).build();
    }

    /**
     * enables the status of all notifications
     * @param data request data, returned as the response body
     * @return response indicating operation successful or not
     */
    @Path("/enable-all")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response enableAllNotification(Map<String, String> data) {
        // Admin-only. It marks every stored notification active and saves each one.
        logger.debug(String.format("Enabling all notifications"));

        UserKey userkey = userManager.getRemoteUserKey();

        // only admins may enable all notifications
        if (!userManager.isAdmin(userkey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // temp_active is recomputed from the new active flag, as the status endpoint does.
        for (Notification notification : notificationService.getAllNotifications()) {
            notification.setActive(true);
            deriveTempActiveStatus(notification, notification.getRunningTypeOption(), notification.getRecurringTypeOption());
            // Each notification is saved on its own, so if a save fails partway, the ones saved
            // earlier keep their new state.
            notificationService.saveNotification(notification);
        }

        return Response.ok(data).build();
    }

    /**
     * update the status of the notification i.e active or inactive
     * @param data new notification data
     * @return response indicating operation successful or not
     */
    @Path("/notifications/status")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateNotificationStatus(ArrayList<Map<String, Boolean>> data) {
        // The body is a list of maps from notification id to the wanted state. For example,
        // [{"3":true,"5":false}] activates 3 and deactivates 5.
        logger.debug(String.format("Enabling/Disabling specified notifications"));

        UserKey userkey = userManager.getRemoteUserKey();

        // only admins may change notification status
        if (!userManager.isAdmin(userkey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        for (Map<String, Boolean> notificationMap : data) {
            Set<String> notificationIds = notificationMap.keySet();
                Iterator<String> iterator = notificationIds.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Keys are parsed with Integer.parseInt, so a non-numeric key throws. Ids with
                    // no stored notification are skipped without error.
                    Notification notification = notificationService.getThisNotification(Integer.parseInt(key));
                    if (notification != null) {
                        if (notificationMap.get(key) == true) notification.setActive(true);
                        else notification.setActive(false);

                        // temp_active is recomputed with the running and recurring flags already
                        // stored on the entity, because this request does not carry recurrence
                        // data.
                        deriveTempActiveStatus(notification, notification.getRunningTypeOption(), notification.getRecurringTypeOption());
                        notificationService.saveNotification(notification);
                    }
                }
        }
        // The input list is echoed back unchanged, including entries whose ids were skipped.
        return Response.ok(data).build();
    }


    @Path("/all-groups")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllGroups() {
        // Open to any logged-in caller. Only a request without a remote user gets 401.
        logger.debug(String.format("Getting all groups"));

        UserKey userKey = userManager.getRemoteUserKey();
        // userKey will be null if no session cookie was sent as part of the Request.
        if (userKey == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        List<String> groups = new ArrayList<>();

        if (userManager.isAdmin(userKey)) {
            // The empty prefix matches every group name. The arguments request at most 1000 names
            // starting from index 0, so admins get that first page.
            for (String group : userManager.findGroupNamesByPrefix("", 0, 1000)) {
                groups.add(group);
            }
        } else {
            // Non-admins get only the groups from that same page that they belong to, each checked
            // with isUserInGroup.
            for (String group : userManager.findGroupNamesByPrefix("", 0, 1000)) {
                if (userManager.isUserInGroup(userKey, group)) {
                    groups.add(group);
                }
            }
        }

        return Response.ok(groups).build();
    }

    @Path("/is-user-admin")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response isCurrentUserAnAdmin() {
        // Anonymous callers and non-admins both get {"isAdmin":"false"}. The response is 200
        // either way, and the flag is a string, not a JSON boolean.
        UserKey userKey = userManager.getRemoteUserKey();
        Map<String, String> map = new HashMap<>();

        if ((userKey != null) && (userManager.isAdmin(userKey))) {
            map.put("isAdmin", "true");
        } else {
            map.put("isAdmin", "false");
        }

        return Response.ok(map).build();
    }



    @Path("/notifications/")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllNotifications() throws JSONException {

        // Admin-only listing. Each entity is flattened into a map of strings, and date-restricted
        // ones get a nested "recurrence" map.
        logger.debug(String.format("getting all notifications using REST API"));
        UserKey userkey = userManager.getRemoteUserKey();
        if (!userManager.isAdmin(userkey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        //fetch all notifications
        List<Notification> notificationsV2 = announcerDataService.getAllNotificationsV2();
        List<Map<String, Object>> notifications = new ArrayList<>();
        for (Notification notification : notificationsV2) {
            Map<String, Object> notificationsMap = new HashMap<>();
            // String.valueOf turns a null field into the text "null" rather than omitting the key.
            notificationsMap.put("active", String.valueOf(notification.getActive()));
            notificationsMap.put("button_text", String.valueOf(notification.getButtonText()));
            notificationsMap.put("delay_button", String.valueOf(notification.getDelayButton()));
            notificationsMap.put("display", String.valueOf(notification.getDisplay()));
            notificationsMap.put("format", String.valueOf(notification.getFormat()));
            notificationsMap.put("contents", String.valueOf(notification.getHtml()));
            notificationsMap.put("reset_button", String.valueOf(notification.getResetButton()));
            notificationsMap.put("show_button", String.valueOf(notification.getShowButton()));
            notificationsMap.put("title", String.valueOf(notification.getTitle()));
            notificationsMap.put("type", String.valueOf(notification.getType()));
            notificationsMap.put("anonymous", String.valueOf(notification.getAnonymous()));
            notificationsMap.put("is_required", String.valueOf(notification.getIsRequired()));
            notificationsMap.put("id", String.valueOf(notification.getID()));
            notificationsMap.put("temp_active", String.valueOf(notification.getTempActive()));
            notificationsMap.put("total_anon_dwell", String.valueOf(notification.getTotalAnonDwell()));
            notificationsMap.put("num_anon", String.valueOf(notification.getNumAnon()));
            notificationsMap.put("date_restrict", String.valueOf(notification.getDateRestrict()));
            notificationsMap.put("description", String.valueOf(notification.getDescription()));
            notificationsMap.put("filter_groups", String.valueOf(notification.getFilterGroups()));
            notificationsMap.put("filter_project", String.valueOf(notification.getFilterProject()));
            // The packed key string is unpacked first. For example, ":ABC::DEF:" is listed as
            // "[ABC, DEF]", and a null target as "null".
            notificationsMap.put("target_project", Arrays.toString(convertProjectKeysToArray(notification.getTargetProject())));
            notificationsMap.put("group_target", String.valueOf(notification.getGroupTarget()));
            notificationsMap.put("filter_user", String.valueOf(notification.getFilterUser()));
            // For example, "k1:alice,k2:bob" is listed as "[alice, bob]". Only the usernames are
            // exposed, not the user keys.
            notificationsMap.put("target_user", Arrays.toString(convertTargetedUsersToArray(notification.getTargetUser())));

            //logic to populate date related data to json response object
            try {
                // Only date-restricted notifications carry dates and recurrence, so the others get
                // no "recurrence" key.
                if (notification.getDateRestrict()) {
                    Map<String, Object> recurrenceMap = new HashMap<>();

                    // Define the DateTimeFormatter for the current format, whose fraction of a
                    // second has one to nine digits (".0", ".5", ".123")
                    DateTimeFormatter currentFormat = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd HH:mm:ss").appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).toFormatter();
                    // Define the DateTimeFormatter for the required format
                    DateTimeFormatter requiredFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
                    // Parse the string into LocalDateTime using the current format
                    LocalDateTime  startDateTime = LocalDateTime.parse(notification.getStartDate().toString(), currentFormat);
                    LocalDateTime  endDateTime = LocalDateTime.parse(notification.getEndDate().toString(), currentFormat);

                    // Format the LocalDateTime into the required format
                    String formattedStartDateTime = startDateTime.format(requiredFormat);
                    String formattedEndDateTime = endDateTime.format(requiredFormat);

                    // Seconds and the fraction are dropped, so the values use the same "yyyy-MM-dd
                    // HH:mm" form that create and update accept. A listed notification can
                    // therefore be sent back as-is.
                    recurrenceMap.put("fromDateTime", formattedStartDateTime);
                    recurrenceMap.put("toDateTime", formattedEndDateTime);
                    // The branches are tried in the order daily, selective week, then custom week.
                    // At most one of them is filled in, matching the flags buildNotification sets.
                    if (notification.getCustomRecurrenceOption()) {
                        Map<String, Object> customRecurrenceMap = new HashMap<>();
                        if (notification.getRunningTypeOption()) {
                            Map<String, Object> dailyRecurrenceMap = new HashMap<>();
                            dailyRecurrenceMap.put("frequencyType", notification.getRunningType());
                            dailyRecurrenceMap.put("duration", notification.getRunningFreq());
                            customRecurrenceMap.put("dailyRecurrence", dailyRecurrenceMap);
                        } else if (notification.getRecurringTypeOption()) {
                            Map<String, Object> selectiveWeekRecurrenceMap = new HashMap<>();
                            selectiveWeekRecurrenceMap.put("recurrenceType", notification.getRecurringType());
                            // buildNotification stores "weekly" and "monthly" in lower case, so an
                            // exact equals matches them. A "lastDayOfMonth" entry gets no
                            // recurrenceDay.
                            if (notification.getRecurringType().equals("weekly")) {
                                // Convert the number into a day of the week
                                selectiveWeekRecurrenceMap.put("recurrenceDay", convertNumericToDay(notification.getDayOfWeek(), true));
                            } else if (notification.getRecurringType().equals("monthly")) {
                                // For monthly recurrence the stored number is the day of the
                                // month, returned as is.
                                selectiveWeekRecurrenceMap.put("recurrenceDay", notification.getDayOfMonth());
                            }
                            customRecurrenceMap.put("selectiveWeekRecurrence", selectiveWeekRecurrenceMap);
                        } else if (notification.getRecurringWeeklyType()) {
                            Map<String, Object> customWeekRecurrence = new HashMap<>();

                            customWeekRecurrence.put("fromHours", notification.getWeeklyStartTime());
                            customWeekRecurrence.put("toHours", notification.getWeeklyEndTime());
                            // Weekdays are stored with the Sunday=1 mapping. For example, "2#6"
                            // becomes the list [monday, friday], which String.valueOf renders as
                            // "[monday, friday]".
                            customWeekRecurrence.put("weekdays", String.valueOf(convertNumericToDayFormat(notification.getSelectedDays(), false)));

                            customRecurrenceMap.put("customWeekRecurrence", customWeekRecurrence);
                        }

                        recurrenceMap.put("customRecurrence", customRecurrenceMap);
                    }

                    notificationsMap.put("recurrence", recurrenceMap);
                }
            } catch (Exception e) {
                // Any failure while building the recurrence, such as a stored date text that does
                // not parse, is only logged. The notification is still listed, just without
                // "recurrence".
                logger.error("Error while populating notification data to JSON Response object for GET Request " + e.getMessage(), e);
            }

            // Add the notification map to the list
            notifications.add(notificationsMap);
        }
        logger.debug("JSON Response created successfully for GET Request");
        return Response.ok(notifications).build();
    }


    /**
     * Creates a new notification
     * @param notificationDTOArray notification data to be created
     * @return response indicating operation successful or not
     */

    @Path("/notifications/")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createNotification(List<NotificationUpsertDTO> notificationDTOArray) {
        // Validates every DTO before saving any, then creates, builds and saves them one by one.
        // On success the DTOs are returned with their new ids filled in.
        logger.debug(String.format("Creating notifications using REST API"));
        // The current time is taken once, so every DTO in the batch is checked against the same
        // moment.
        LocalDateTime currentDateTime = LocalDateTime.now();

        if(!AnnouncerHelper.isAdminUser(userManager)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        logger.debug("Calling Validation function...");

        // The first invalid DTO stops the request with 400 and its message, before anything has
        // been created.
        for (NotificationUpsertDTO notificationDTO : notificationDTOArray){
            try {
                //call validation function to validate the data before create/update
                validateRequestData(notificationDTO, currentDateTime );
            } catch (RuntimeException e){
                return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
            }
        }

        logger.debug("Building notification for Create Notification POST Request...");
        // If building or saving a later item fails, the 400 is returned, but notifications saved
        // earlier in this loop stay in place.
        for (NotificationUpsertDTO notificationDTO : notificationDTOArray) {
            try {
                Notification notification = notificationService.createNewNotification();
                // buildNotification runs before the first save, so the entity's id at that point
                // decides between scheduling and rescheduling a job.
                buildNotification(notification, notificationDTO);
                notificationService.saveNotification(notification);
                notificationDTO.setId(String.valueOf(notification.getID()));
            } catch (Exception e) {
                logger.debug("Error while building and saving notification " + e.getMessage());
                return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
            }
        }
        return Response.ok(notificationDTOArray).build();
    }


    /**
     * update the data of a specific notification
     * @param id id of notification to be updated
     * @param notificationDTO new notification object data
     * @return response indicating operation successful or not
     */
    @Path("/notifications/{id}")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateNotification(@PathParam("id") String id, NotificationUpsertDTO notificationDTO) {
        // Admin-only. It loads the entity, validates the DTO, rebuilds every field from it and
        // saves, then returns the DTO with the path id.
        logger.debug(String.format("updating notification: %s", id));
        LocalDateTime currentDateTime = LocalDateTime.now();

        UserKey userkey = userManager.getRemoteUserKey();
        if (!userManager.isAdmin(userkey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // A non-numeric path id throws NumberFormatException here, before validation runs.
        Notification notification = notificationService.getThisNotification(Integer.parseInt(id));
        if (notification == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        logger.debug("Calling Validation function...");
        try {
            //call validation function to validate the data before create/update
            validateRequestData(notificationDTO, currentDateTime);
        }catch (RuntimeException e){
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }

        try {
        logger.debug("Building and saving notification for REST PUT Request...");
        // Every field is overwritten from the DTO, so fields left out of the request end up as
        // their parsed empty or default values.
        buildNotification(notification, notificationDTO);
        notificationService.saveNotification(notification);
        } catch (Exception e) {
        logger.debug("Error while saving and building notification " + e.getMessage());
        return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
        logger.debug(String.format("updated notification: %s", id));
        notificationDTO.setId(id);
        return Response.ok(notificationDTO).build();
    }

    /**
     * Copies every DTO field onto the entity and derives temp_active. For custom recurrence it
     * also schedules or reschedules the job, otherwise it removes any job the notification had.
     * Unparseable dates are rethrown as Exception.
     */
    private void buildNotification(Notification notification, NotificationUpsertDTO notificationDTO) throws Exception{

        logger.debug("Building notification...");
        notification.setTitle(notificationDTO.getTitle());
        notification.setDescription(notificationDTO.getDescription());
        notification.setType(notificationDTO.getType());
        notification.setButtonText(notificationDTO.getButtonText());
        // A non-numeric displayType or format throws NumberFormatException. Both callers catch it
        // and answer 400.
        notification.setDisplay(Integer.parseInt(notificationDTO.getDisplayType()));
        notification.setActive(Boolean.parseBoolean(notificationDTO.getIsActive()));
        // This is only a starting value; deriveTempActiveStatus further down replaces it once the
        // dates are known.
        notification.setTempActive(notification.getActive());
          notification.setHtml(notificationDTO.getContents());
        notification.setDelayButton(Boolean.parseBoolean(notificationDTO.getDelayButton()));
        notification.setAnonymous(Boolean.parseBoolean(notificationDTO.getAnonymous()));
        notification.setShowButton(Boolean.valueOf(notificationDTO.getShowButton()));
        notification.setFormat(Integer.parseInt(notificationDTO.getFormat()));
        // Group filtering is kept only when the flag is set and a non-blank target is given.
        // Spaces are then removed, so "dev, qa" is stored as "dev,qa".
        notification.setFilterGroups(Boolean.parseBoolean(notificationDTO.getFilterGroups()) &&
                StringUtils.isNotBlank(notificationDTO.getTargetGroup()));
        notification.setGroupTarget(notification.getFilterGroups() && StringUtils.isNotEmpty(notificationDTO.getTargetGroup())
                ? notificationDTO.getTargetGroup().replace(" ", "") : null);
        // The project filter needs a non-empty key list. The keys themselves are stored whenever
        // the list is non-empty, even with the filter off.
        notification.setFilterProject(notificationDTO.getFilterProjects() && (notificationDTO.getTargetProject() != null && !notificationDTO.getTargetProject().isEmpty()));
        notification.setTargetProject(notificationDTO.getTargetProject() != null && !notificationDTO.getTargetProject().isEmpty() ? formatProjectKeys(notificationDTO.getTargetProject()) : null);
        notification.setFilterUser(notificationDTO.getFilterUser() && CollectionUtils.isNotEmpty(notificationDTO.getTargetUser()));
        // Users are stored only when the filter is on and the list is non-empty. Usernames become
        // "userKey:username" pairs through formatTargetedUser.
        notification.setTargetUser(notification.getFilterUser() && CollectionUtils.isNotEmpty(notificationDTO.getTargetUser()) ? formatTargetedUser(notificationDTO.getTargetUser()) : null);

        // These defaults are written even when the DTO has no recurrence. That clears any
        // recurrence settings left from an earlier version of the notification.
        boolean isDateRestrict = false;
        long startTime = -1L;
        long endTime = -1L;
        boolean isCustomRecurrence = false;
        boolean isRunningType = false;
        String runningType = "";
        int runningFreq = 1;
        boolean isRecurringType = false;
        String recurringType = "";
        int recurringDay = 1;
        boolean isRecurringWeeklyType = false;
        String selectedDays = "";
        String weeklyStartTime = "";
        String weeklyEndTime = "";


        if(notificationDTO.getRecurrence() != null) {
            isDateRestrict = true;
            RecurrenceDTO recurrenceDTO = notificationDTO.getRecurrence();

            // Uses the JVM default zone, so "yyyy-MM-dd HH:mm" is read as local wall-clock time,
            // as in validateRequestData's LocalDateTime checks.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            dateFormat.setTimeZone(TimeZone.getDefault());
            try {
                startTime = dateFormat.parse(recurrenceDTO.getFromDateTime()).getTime();
            } catch (ParseException e){
                // The parse error is rethrown as a plain Exception with the same message, which
                // the endpoints turn into a 400.
                throw new Exception(e.getMessage());
            }

            if(recurrenceDTO.isRunIndefinitely()) {
                // With runIndefinitely the end time is a fixed constant, and any toDateTime sent
                // in the request is ignored.
                endTime = Long.parseLong("253402108200000");
             } else {
                try {
                    endTime = dateFormat.parse(recurrenceDTO.getToDateTime()).getTime();
                } catch (ParseException e){
                    throw new Exception(e.getMessage());
                }
            }

            if(recurrenceDTO.getCustomRecurrence() != null) {
                isCustomRecurrence = true;
                CustomRecurrenceDTO customRecurrenceDTO = recurrenceDTO.getCustomRecurrence();

                // The branches run in the same priority as the listing. Validation has already
                // rejected DTOs that set more than one option.
                if(customRecurrenceDTO.getDailyRecurrence() != null){
                    isRunningType = true;
                    DailyRecurrenceDTO dailyRecurrenceDTO = customRecurrenceDTO.getDailyRecurrence();

                    runningType = dailyRecurrenceDTO.getFrequencyType();
                    runningFreq = dailyRecurrenceDTO.getDuration();
                } else if (customRecurrenceDTO.getSelectiveWeekRecurrence() != null){
                    isRecurringType = true;
                    SelectiveWeekRecurrenceDTO selectiveWeekRecurrenceDTO = customRecurrenceDTO.getSelectiveWeekRecurrence();

                    // Validation accepts any case, so the type is lowered before the checks below.
                    recurringType = selectiveWeekRecurrenceDTO.getRecurrenceType().toLowerCase();
                    if(StringUtils.equals(recurringType, "weekly")){
                        // Weekly days use the Monday=1 … Sunday=7 mapping; for example, "Friday"
                        // is stored as 5.
                        recurringDay = convertDayToNumeric(selectiveWeekRecurrenceDTO.getRecurrenceDay(), true);
                    }else if(StringUtils.equals(recurringType, "monthly")){
                        // For monthly recurrence the day text is parsed directly; for example,
                        // "15" becomes 15. Validation has already limited it to 1..31.
                        recurringDay = Integer.parseInt(selectiveWeekRecurrenceDTO.getRecurrenceDay());
                    }else if(StringUtils.equals(recurringType.toLowerCase(), "lastDayOfMonth".toLowerCase())){
                        recurringType = "lastDayOfMonth";
                    }
                } else if(customRecurrenceDTO.getCustomWeekRecurrence() != null){
                    isRecurringWeeklyType = true;
                    CustomWeekRecurrenceDTO customWeekRecurrenceDTO = customRecurrenceDTO.getCustomWeekRecurrence();

                    // Custom weekdays use the Sunday=1 mapping; for example, ["monday","friday"]
                    // becomes "2#6".
                    selectedDays = convertDayToNumericFormat(customWeekRecurrenceDTO.getWeekdays(), false);
                    weeklyStartTime = customWeekRecurrenceDTO.getFromHours();
                    weeklyEndTime = customWeekRecurrenceDTO.getToHours();
                }
            }
        }

        notification.setDateRestrict(isDateRestrict);
        notification.setStartDate(new Date(startTime));
        notification.setEndDate(new Date(endTime));
        notification.setCustomRecurrenceOption(isCustomRecurrence);
        notification.setRunningTypeOption(isRunningType);
        notification.setRunningType(runningType);
        notification.setRunningFreq(runningFreq);
        notification.setRecurringTypeOption(isRecurringType);
        notification.setRecurringType(recurringType);
        // The same number goes into both day fields. Readers pick the field that matches the
        // stored recurring type.
        notification.setDayOfWeek(recurringDay);
        notification.setDayOfMonth(recurringDay);
        notification.setRecurringWeeklyType(isRecurringWeeklyType);
        notification.setWeeklyStartTime(weeklyStartTime);
        notification.setWeeklyEndTime(weeklyEndTime);
        notification.setSelectedDays(selectedDays);

        // The freshly computed flags are passed in rather than read back from the entity. The
        // setters above have already written them, so the two agree.
        deriveTempActiveStatus(notification, isRunningType, isRecurringType);

        if (isCustomRecurrence) {
            String id = String.valueOf(notification.getID());
            // The cron expression is built from the entity's recurrence fields and the parsed
            // start instant.
            String cronExpression = AnnouncerHelper.generateCronExpression(notification, startTime);
            System.out.println("cron expression in API " + cronExpression);
            // An id of "-1" is taken to mean the entity has not been saved yet, which is the case
            // on create. Any other id reschedules the existing job.
            if (id.equals("-1")) {
                logger.debug("** New notification is being created from REST API which is of custom recurrence type ** ");
                // It is a new Notification. So schedule a job.
                logger.debug(String.format("** Scheduling a recurring job with cron %s ", cronExpression));
                recurringAnnouncementScheduler.schedule(cronExpression, notification);
                System.out.println("scheduled new job in API");                logger.debug("** Recurring Job Scheduled **");
            } else {
                logger.debug("** Existing notification is being created from REST API which is of custom recurrence type ** ");
                // existing notification has changed to recurring notification so reschedule job
                logger.debug(String.format("** Scheduling a recurring job with cron %s ", cronExpression));
                recurringAnnouncementScheduler.reschedule(cronExpression, notification);
                System.out.println("scheduled old job in API");
                logger.debug("** Recurring Job Scheduled **");
            }
        } else {
            // without custom recurrence no job may keep resetting the notification
            recurringAnnouncementScheduler.unscheduleJob(notification);
        }
        logger.debug("Notification successfully build...");
    }

    /**
     * Deletes the notification specified
     * @param idStr id of notification to be deleted
     * @return response indicating operation successful or not
     */
    @Path("/notifications/{id}")
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteNotification(@PathParam("id") String idStr) {
        // Same flow and permission rule as POST /delete/{id}. It differs only in its responses: a
        // text message on success and 404 when the id is unknown.
        logger.debug(String.format("Deleting notification %s", idStr));

        UserKey userkey = userManager.getRemoteUserKey();
        Notification notification = notificationService.getThisNotification(Integer.parseInt(idStr));

        if (notification != null) {
            // not sysadmin we have to check if they can edit the project
            if (!userManager.isAdmin(userkey)) {
                boolean blocked = true;
                if (notification.getFilterProject()) {
                    String[] pKeys = convertProjectKeysToArray(notification.getTargetProject());
                    if (pKeys != null && Arrays.stream(pKeys).allMatch(licenseCounter::currentUserCanEdit))
                        blocked = false;
                }
                if (blocked)
                    return Response.status(Response.Status.UNAUTHORIZED).build();
            }

            Map<String, Object> eventDataMap = new WeakHashMap<>();
            eventDataMap.put("type", EventType.ANNOUNCEMENT_DELETED.toString());
            eventDataMap.put("Operation", EventType.ANNOUNCEMENT_DELETED.toString());
            announcerAnalytics.postEventInfo(EventType.ANNOUNCEMENT_DELETED, eventDataMap);

            notificationService.deleteNotification(notification);
            if (notification.getCustomRecurrenceOption()) {
                // stop schedule job
                logger.debug(String.format("Stopping scheduled job for notification %s",notification.getTitle()));
                recurringAnnouncementScheduler.unscheduleJob(notification);
            }
            // The success body is a plain message naming the id, not the request data.
            return Response.ok(String.format("Deleted notification %s", idStr)).build();
        }
        logger.debug("This notification does not exist");
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * Joins the list of project keys into a single string of the form ":KEY1::KEY2:"
     * @param projectKeys list of project keys
     * @return joined project keys, or null if the list is null or empty
     */
    private String formatProjectKeys(List<String> projectKeys) {
        // For example, ["ABC","DEF"] becomes ":ABC::DEF:". Wrapping each key in colons lets
        // convertProjectKeysToArray split on "::".
        if (projectKeys != null && !projectKeys.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String key : projectKeys) {
                stringBuilder.append(":");
                stringBuilder.append(key);
                stringBuilder.append(":");
            }
            return stringBuilder.toString();
        }
        return null;
    }

    /**
     * Reverses formatProjectKeys. A null or empty string gives null, which callers check before
     * streaming the keys.
     */
    public static String[] convertProjectKeysToArray(String projectKeys) {
        if (projectKeys != null && !StringUtils.isEmpty(projectKeys)) {
            // Only one colon is removed at each end. For example, ":ABC::DEF:" becomes "ABC::DEF",
            // which splits into ["ABC","DEF"].
            String keys = projectKeys.replaceAll("^:|:$", "");
            return keys.split("::");
        }
        return null;
    }

    /**
     * Checks, in order: user-filter conflicts and user existence, groups, project keys, then dates
     * and the chosen recurrence. The first failure throws a RuntimeException whose message names
     * the notification title, and callers return that message with 400.
     */
    private void validateRequestData(NotificationUpsertDTO notificationDTO, LocalDateTime currentDateTime) throws RuntimeException{
        String notificationTitle = notificationDTO.getTitle();

        // A user-targeted notification may not also be anonymous or filtered by group or project.
        if (notificationDTO.getFilterUser()) {
            if (Boolean.parseBoolean(notificationDTO.getAnonymous())
                    || Boolean.parseBoolean(notificationDTO.getFilterGroups())
                    || notificationDTO.getFilterProjects()) {
                throw new RuntimeException("Validation failed for notification '" + notificationTitle +"': Additional filters cannot be applied when filtering users.");
            }
            // Each named user must resolve to a profile. Only the first missing name is reported.
            String invalidUser = getInvalidUser(notificationDTO.getTargetUser());
            if (invalidUser != null) {
                throw new RuntimeException("Validation failed for notification '" + notificationTitle +"': The specified target user '" + invalidUser + "' does not exist.");
            }
        }

        // Validate groups
        String invalidProjectsGroups = invalidNotificationService.getMissedTargetGroups(Boolean.parseBoolean(notificationDTO.getFilterGroups()),
                notificationDTO.getTargetGroup());
        // With a single argument, isNoneBlank simply means the returned text is not blank.
        if (invalidProjectsGroups !=null && StringUtils.isNoneBlank(invalidProjectsGroups))
            throw new RuntimeException("Validation failed for notification '" + notificationTitle +"': '"+ invalidProjectsGroups +"' are not valid groups.");

        // Validate project keys
        invalidProjectsGroups = invalidNotificationService.getMissedTargetProjects(notificationDTO.getFilterProjects(),
                formatProjectKeys(notificationDTO.getTargetProject()));
        // Keys are checked in their packed ":KEY:" form. formatProjectKeys returns null for a null
        // or empty list.
        if (invalidProjectsGroups !=null && StringUtils.isNoneBlank(invalidProjectsGroups))
            throw new RuntimeException("Validation failed for notification '" + notificationTitle +"': '"+ invalidProjectsGroups +"' are not valid project keys.");

        // A notification without recurrence has no date rules to check.
        if (notificationDTO.getRecurrence() == null) {
            return;
        }

        RecurrenceDTO recurrenceDTO = notificationDTO.getRecurrence();
        LocalDateTime startDateTime = null, endDateTime = null;
        boolean isRunIndefinitely = recurrenceDTO.isRunIndefinitely();

        // Validate date and time fields
        if (recurrenceDTO.getFromDateTime() == null) {
            throw new RuntimeException("Validation failed for notification '" + notificationTitle +"': fromDateTime field is required.");
        }
        // toDateTime may be omitted only when the notification runs indefinitely.
        if (BooleanUtils.isNotTrue(isRunIndefinitely) && recurrenceDTO.getToDateTime() == null) {
            throw new RuntimeException("Validation failed for notification '" + notificationTitle +"': toDateTime field is required.");
        }

        // Parse date and time values
        try {
            // HH and mm need two digits each, so "9:05" fails, while "09:05" parses.
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
            startDateTime = LocalDateTime.parse(recurrenceDTO.getFromDateTime(), dateTimeFormatter);
            if(BooleanUtils.isNotTrue(isRunIndefinitely)) {
                endDateTime = LocalDateTime.parse(recurrenceDTO.getToDateTime(), dateTimeFormatter);
            }
        }catch (DateTimeParseException e){
            throw new RuntimeException("Validation failed for notification '" + notificationTitle +"': Please enter date in correct format e.g. 'yyyy-MM-dd HH:mm'");
        }

        // Validate start and end date/time
        if (startDateTime.isBefore(currentDateTime)) {
            // The start has minute precision while now has seconds. For example, with now at
            // 10:15:30, a start of 10:15 counts as past and is rejected.
            throw new RuntimeException("Validation failed for notification '" + notificationTitle +"': Start date and time cannot be in the past.");
        }
        // The check uses isBefore, so an end equal to the start is accepted.
        if (BooleanUtils.isNotTrue(isRunIndefinitely) && (endDateTime == null ||
                endDateTime.isBefore(startDateTime))) {
            throw new RuntimeException("Validation failed for notification '" + notificationTitle +"': End date and time cannot be before Start date and time.");
        }

        // A custom recurrence object with all three options null passes. buildNotification then
        // sets only the custom-recurrence flag.
        if (recurrenceDTO.getCustomRecurrence() != null ) {
            CustomRecurrenceDTO customRecurrenceDTO = recurrenceDTO.getCustomRecurrence();
            DailyRecurrenceDTO dailyRecurrenceDTO = customRecurrenceDTO.getDailyRecurrence();
            SelectiveWeekRecurrenceDTO selectiveWeekRecurrenceDTO = customRecurrenceDTO.getSelectiveWeekRecurrence();
            CustomWeekRecurrenceDTO customWeekRecurrenceDTO = customRecurrenceDTO.getCustomWeekRecurrence();

            // Validate the use of custom recurrence mutually exclusive inputs
            if ((dailyRecurrenceDTO != null && selectiveWeekRecurrenceDTO != null) ||
                    (selectiveWeekRecurrenceDTO != null && customWeekRecurrenceDTO != null) ||
                    (dailyRecurrenceDTO != null && customWeekRecurrenceDTO != null)) {
                // More than one option set is rejected here, which lets buildNotification's
                // if-else chain assume only one applies.
                throw new RuntimeException("Validation failed for notification '" + notificationTitle +"': Only one or none of the custom recurrence options should be selected.");
            }

            // Validate Daily Recurrence
            if (dailyRecurrenceDTO != null) {
                String frequencyType = dailyRecurrenceDTO.getFrequencyType();
                int duration = dailyRecurrenceDTO.getDuration();

                // A duration of zero or less is rejected. For example, duration 0 with type "days"
                // fails here.
                if(duration <= 0){
                    throw new RuntimeException("Validation failed for notification '" + notificationTitle +"': Daily Recurrence duration must be a number greater than 0.");
                }

                // The type is compared ignoring case, so "Weeks" passes. buildNotification stores
                // it as sent.
                if (!StringUtils.equalsIgnoreCase(frequencyType, "days") &&
                        !StringUtils.equalsIgnoreCase(frequencyType, "weeks") &&
                        !StringUtils.equalsIgnoreCase(frequencyType, "months")) {
                    throw new RuntimeException("Validation failed for notification '" + notificationTitle +"': Daily Recurrence frequency type must be either 'days', 'weeks', or 'months'.");
                }
            }
            // Validate SelectiveWeek Recurrence
            else if (selectiveWeekRecurrenceDTO != null) {
                String recurrenceType = selectiveWeekRecurrenceDTO.getRecurrenceType();
                String recurrenceDay = selectiveWeekRecurrenceDTO.getRecurrenceDay();

                // The type is lower-cased before matching, so "LastDayOfMonth" reaches the
                // "lastdayofmonth" case.
                switch (recurrenceType.toLowerCase()) {
                    case "weekly":
                        try {
                            // Only full English day names match the DayOfWeek constants; for
                            // example, "friday" passes and "fri" fails.
                            DayOfWeek.valueOf(recurrenceDay.toUpperCase());
                        } catch (IllegalArgumentException e) {
                            throw new RuntimeException("Validation failed for notification '" + notificationTitle +"': Invalid day for weekly recurrence.");
                        }
                        break;
                    case "monthly":
                        try {
                            int dayOfMonth = Integer.parseInt(recurrenceDay);
                            if (dayOfMonth < 1 || dayOfMonth > 31) {
                                // This RuntimeException is not a NumberFormatException, so it
                                // passes the catch below unchanged.
                                throw new RuntimeException("Validation failed for notification '" + notificationTitle +"': Invalid day for monthly recurrence: must be between 1 and 31.");
                            }
                        } catch (NumberFormatException e) {
                            throw new RuntimeException("Validation failed for notification '" + notificationTitle +"': Invalid day format for monthly recurrence: must be a number.");
                        }
                        break;
                    case "lastdayofmonth":
                        // 'LastDayOfMonth' string needs no specific day validation
                        break;
                    default:
                        throw new RuntimeException("Validation failed for notification '" + notificationTitle +"': Invalid recurrence type.");
                }
            }

            // Validate CustomWeekly Recurrence
            else if (customWeekRecurrenceDTO != null){
                String weeklyStartTime = customWeekRecurrenceDTO.getFromHours();
                String weeklyEndTime = customWeekRecurrenceDTO.getToHours();
                // Both hours and a non-empty weekday list are required before the times are
                // parsed.
                List<String> weekDays = customWeekRecurrenceDTO.getWeekdays();

                // Validate hours and weekdays fields
                if (weeklyStartTime == null || weeklyEndTime == null) {
                    throw new RuntimeException("Validation failed for notification '" + notificationTitle +"': fromHours and toHours fields are required.");
                } else if (weekDays == null || weekDays.isEmpty()) {
                    throw new RuntimeException("Validation failed for notification '" + notificationTitle +"': weekdays field cannot be empty.");
                }

               // Parse time values
                try {
                    // Only the format is checked; the order of fromHours and toHours is not
                    // compared.
                    DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm");
                    LocalTime.parse(weeklyStartTime, dateTimeFormatter);
                    LocalTime.parse(weeklyEndTime, dateTimeFormatter);
                } catch (DateTimeParseException e) {
                    throw new RuntimeException("Validation failed for notification '" + notificationTitle +"': Please enter time in correct format e.g. 'HH:mm'");
                }

                // Every listed day must be a full English day name, in any case.
                for (String day : weekDays) {
                    try {
                        DayOfWeek.valueOf(day.toUpperCase());
                    } catch (IllegalArgumentException e) {
                        throw new RuntimeException("Validation failed for notification '" + notificationTitle +"': Invalid week day for custom weekly recurrence.");
                    }
                }
            }
        }
    }

    /**
     * Converts the list of week days to a '#'-separated string of numbers where the mapping of week days is done as follows:
     * if isSelective is true => Sunday-7, Monday-1, ..., Saturday-6
     * if isSelective is false => Sunday-1, Monday-2, ..., Saturday-7
     * @param days list of week days to be converted
     * @param isSelective boolean flag on which the conversion is based
     */
    private String convertDayToNumericFormat(List<String> days, boolean isSelective) {
        // For example, ["Sunday","Wednesday"] with isSelective false gives "1#4". An empty list
        // gives "".
        StringBuilder formattedWeekDays = new StringBuilder();

        for (String day : days) {
            int index = convertDayToNumeric(day, isSelective);
            formattedWeekDays.append(index).append("#");
        }

        // Remove the trailing "#" if it exists
        if (formattedWeekDays.length() > 0) {
            formattedWeekDays.setLength(formattedWeekDays.length() - 1);
        }

        return formattedWeekDays.toString();
    }

    /**
     * Matching ignores case. An unknown name maps to 1, which is Monday in the selective mapping
     * and Sunday in the other.
     */
    private int convertDayToNumeric(String day, boolean isSelective) {
        switch (day.toLowerCase()) {
            case "sunday":
                return isSelective ? 7 : 1;
            case "monday":
                return isSelective ? 1 : 2;
            case "tuesday":
                return isSelective ? 2 : 3;
            case "wednesday":
                return isSelective ? 3 : 4;
            case "thursday":
                return isSelective ? 4 : 5;
            case "friday":
                return isSelective ? 5 : 6;
            case "saturday":
                return isSelective ? 6 : 7;
            default:
                return 1; // Default to 1 if invalid input
        }
    }

    /**
     * Reverses convertDayToNumericFormat; for example, "1#4" with isSelective false gives [sunday,
     * wednesday]. Each part is parsed with Integer.parseInt.
     */
    private List<String> convertNumericToDayFormat(String weekDays, boolean isSelective) {
        String[] dayArray = weekDays.split("#");
        List<String> weekDaysArray = new ArrayList<>();
        for (String dayIndex : dayArray) {
            weekDaysArray.add(convertNumericToDay(Integer.parseInt(dayIndex), isSelective));
        }
        return weekDaysArray;
    }

    /**
     * In the selective mapping, 7 gives sunday and 1..6 give monday..saturday. In the other
     * mapping, 1..7 give sunday..saturday. An index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    private String convertNumericToDay(int dayIndex, boolean isSelective) {
        String[] week = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };
        if (isSelective) {
            return (dayIndex == 7) ? week[0] : week[dayIndex];
        } else {
            return week[dayIndex - 1];
        }
    }

    /**
     * Checks that the targeted usernames exist in the user base
     * @param usernames targeted usernames
     * @return the first invalid username, or null if all exist
     */
    public String getInvalidUser(List<String> usernames){
        // Stops at the first username with no profile. An empty list gives null.
        String invalidUser = null;
        for(String username: usernames){
            if(userManager.getUserProfile(username) == null){
                logger.debug("REST: No such user with username '" + username + "' exists.");
                invalidUser = username;
                break;
            }
        }
        return invalidUser;
    }
    /**
     * Formats the username and userKey to targeted user format
     * @param usernames targeted usernames
     * @return formatted user
     */
    public String formatTargetedUser(List<String> usernames){
        // For example, alice and bob become "k1:alice,k2:bob", where k1 and k2 are their user key
        // strings. Names without a profile are skipped.
        StringBuilder targetedUsers = new StringBuilder();
        for(String username: usernames){
            UserProfile user = userManager.getUserProfile(username);
            if(user != null){
                targetedUsers.append(user.getUserKey().getStringValue()).append(":").append(username).append(",");
            }
        }

        // Remove the trailing ',' if it exists
        if (targetedUsers.length() > 0) {
            targetedUsers.setLength(targetedUsers.length() - 1);
        }

        return targetedUsers.toString();
    }
    /**
     * Converts the targeted users from format userKey:username to array of username
     * @param targetedUsers targeted users list with userKey:username format
     * @return array of usernames
     */
    public String[] convertTargetedUsersToArray(String targetedUsers){
        // A null or blank string gives null, which Arrays.toString in the listing renders as
        // "null".
        if(StringUtils.isBlank(targetedUsers)){
            return null;
        }
        // Splitting the string by comma
        String[] users = targetedUsers.split(",");
        String[] usernames = new String[users.length];

        // Extracting usernames from each user string
        for (int i = 0; i < users.length; i++) {
            // Splitting each user string by colon
            String[] userParts = users[i].split(":");
            // Taking the second part which is the username
            if(userParts.length > 1){
                // The second colon-separated part is taken as the username. An entry with no colon
                // leaves a null in its slot.
                usernames[i] = userParts[1].trim();
            }
        }
        return usernames;
    }

    /**
     * Sets temp_active, the flag for whether the notification shows now. Inactive gives false,
     * active without a date restriction gives true, and the date-restricted cases are worked out
     * below.
     */
    public void deriveTempActiveStatus(Notification notification, boolean isRunningType, boolean isRecurringType) {
        if(notification == null){
            return;
        }

        if (notification.getActive()) {
            // BooleanUtils.isTrue treats a null dateRestrict as false.
            if (BooleanUtils.isTrue(notification.getDateRestrict())) {
                Date currentDate = new Date();
                if (isRunningType) {
                    // compareTo greater than -1 means now is at or after the start. The end date
                    // is not checked for daily recurrence.
                    notification.setTempActive(currentDate.compareTo(notification.getStartDate()) > -1);
                } else if(isRecurringType){
                    // For selective weekly, monthly or last-day recurrence, the service decides
                    // from the current date.
                    boolean isTempActive = notificationService.isActiveNotification(notification, RecurrenceType.RECURRING, currentDate);
                    notification.setTempActive(isTempActive);
                }else {
                    // Both bounds are inclusive. This branch also covers plain date windows and
                    // custom-week recurrence.
                    notification.setTempActive((currentDate.compareTo(notification.getStartDate()) > -1 && currentDate.compareTo(notification.getEndDate()) < 1));
                }
                // The token is updated after every recomputation of an active, date-restricted
                // notification, whether or not temp_active changed.
                tokenChangeService.updateToken();
            } else {
                notification.setTempActive(true);
            }
        } else if (!notification.getActive()) {
            notification.setTempActive(false);
        }
    }
}
