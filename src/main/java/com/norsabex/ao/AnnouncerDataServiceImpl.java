/*
 * Exports the plugin's stored data as JSON records: notifications, notification users and the
 * global configuration. It also provides a setter that persists a notification's CSV export flag.
 * getAllNotifications streams notification rows and hands each one to buildNotificationJSONObject.
 * That method runs a second join query for the notification's user links, maps user keys to cloud
 * ids through the caller's users map, converts format and type, and wraps the result with
 * wrapAsDefaultObject. getGlobalConfiguration reads the configuration service, turns the dialog
 * height into a size word and wraps the result the same way, while getAllNotificationsV2 returns
 * the entities themselves rather than JSON.
 */
package com.norsabex.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.norsabex.format.Format;
import com.norsabex.format.FormatService;
import com.norsabex.services.GlobalConfigurationService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnouncerDataServiceImpl implements AnnouncerDataService
{
    /**
     * Prefix joined to a NotificationUser user key to form the key that is looked up in the users
     * map passed to getAllNotifications.
     */
    public static final String JIRA_USER_KEY = "jira.userkey/";
    private final ActiveObjects activeObjects;
    /**
     * Static, so all instances share it; each constructor call overwrites it with the service it
     * was given.
     */
    private static GlobalConfigurationService globalConfigurationService;
    private final FormatService formatService;
    private final Logger logger= LoggerFactory.getLogger(AnnouncerDataServiceImpl.class);


    public AnnouncerDataServiceImpl(ActiveObjects activeObjects,
                                    GlobalConfigurationService globalConfigurationService,
                                    FormatService formatService) {
        this.activeObjects = activeObjects;
        AnnouncerDataServiceImpl.globalConfigurationService = globalConfigurationService;
        this.formatService = formatService;
    }



    /**
     * Sets the flag on the entity and then calls save(), because ActiveObjects writes setter
     * changes to the database only when save() runs.
     */
    @Override
    @Transactional
    public void saveNotificationExportStatus(Notification notification, boolean status) {
        notification.setActiveExportCsv(status);
        notification.save();
    }
    /**
     * Streams every notification row, turns each into a wrapped JSON record and collects them in
     * stream order; with no rows the returned list is empty.
     */
    @Override
    @Transactional
    public Collection<JSONObject> getAllNotifications(String pluginKey, Map<String, String> users) {
        Collection<JSONObject> notifications = new ArrayList<>();

        // Columns loaded for each streamed notification. The builder below reads title,
        // description, format, type, HTML and the flag and target fields from them, so a getter it
        // calls needs its column listed here.
        String notificationFields = "ACTIVE, ANONYMOUS, BUTTON_TEXT, DELAY_BUTTON, DESCRIPTION," + // Notification fields
                "FORMAT, GROUP_TARGET, ID, SHOW_BUTTON," +      // Notification fields
                "FILTER_GROUPS, FILTER_PROJECT, TARGET_PROJECT, TARGET_PROJECT_ROLE, TITLE, TYPE, CONTENTS," +
                "FORMAT,HTML"; // Build the select query string

        activeObjects.stream(Notification.class, Query.select(notificationFields), notification -> {
            JSONObject notificationObj = buildNotificationJSONObject(notification, pluginKey, users);
            notifications.add(notificationObj);
        });

        return notifications;  // Returning the collected JSON objects
    }




    /**
     * Builds the JSON for one notification in two stages: the acknowledging users first, inside
     * their own try block, then the notification's fields. A JSONException in the second stage is
     * logged, and the object is still wrapped and returned, possibly missing the keys that come
     * after the failure.
     */
    private JSONObject buildNotificationJSONObject(Notification notification, String pluginKey, Map<String, String> users) {
        JSONObject notificationObj = new JSONObject();
        try {
            // The inner try isolates the user lookup: any exception here drops only the "ackUsers"
            // key, and the remaining fields are still filled.
            try{
                //this fetches notifcation users
                Map<String, String> ackUsersMap = new HashMap<>();
                // Joins the link table to its user and notification tables and keeps only the link
                // rows whose notification id equals this one, selecting the user id and the dwell
                // time.
                NotificationToNotificationUser[] notificationToNotificationUsers = activeObjects.find(NotificationToNotificationUser.class,
                        Query.select("NOTIFICATION_USER_ID, DWELL_TIME").alias(NotificationUser.class, "noticationUser")
                                .alias(Notification.class, "notification")
                                .alias(NotificationToNotificationUser.class, "notifyUser")
                                .join(NotificationUser.class, "notifyUser.NOTIFICATION_USER_ID = noticationUser.ID")
                                .join(Notification.class, "notifyUser.NOTIFICATION_ID = notification.ID")
                                .where("notification.id=?", notification.getID()));

                if (notificationToNotificationUsers != null && notificationToNotificationUsers.length > 0) {
                    // Rows whose user is null or has ID 0 are skipped. The key is the cloud id
                    // from users, e.g. user key "u1" is looked up as "jira.userkey/u1"; a
                    // missing entry becomes the string "null". Of two rows with the same key the
                    // first is kept. A null dwell time throws here and lands in the catch, so
                    // "ackUsers" is left out.
                    ackUsersMap = Arrays.stream(notificationToNotificationUsers)
                            .filter(notificationToNotificationUser -> notificationToNotificationUser.getNotificationUser() != null && notificationToNotificationUser.getNotificationUser().getID() != 0)
                            .collect(Collectors.toMap(
                                    notificationToNotificationUser -> String.valueOf(users.get(JIRA_USER_KEY + notificationToNotificationUser.getNotificationUser().getUserKey())),
                                    notificationToNotificationUser -> notificationToNotificationUser.getDwellTime().toString(),
                                    (first, second) -> first
                            ));
                }
                // With no link rows the empty map is put, so "ackUsers" is still present, with an
                // empty map.
                notificationObj.put("ackUsers", ackUsersMap);
            }catch (Exception e) {
                logger.error("An error occurred at fetching notification users : {}", e.getMessage(), e);
            }

            notificationObj.put("title", notification.getTitle());
            notificationObj.put("description", notification.getDescription());
            //format
            Format filterFormat = formatService.getFormats().stream().filter(format -> format.getType() == notification.getFormat()).findFirst().get();

            // The get() above throws NoSuchElementException when no format's type equals the
            // stored format, and that exception escapes the method because only JSONException is
            // caught. The label is lowercased and its spaces removed, so a label "Plain Text"
            // becomes "plaintext", which the next line exports as "text"; other labels pass
            // through in that squeezed form.
            String result = Arrays.stream(filterFormat.getLabel().toLowerCase().split(" ")).collect(Collectors.joining(""));

            notificationObj.put("format", result.equals("plaintext") ? "text" : result);
            String type = notification.getType();

            // For this Jira plugin key a "banner" type is exported as "dialog"; other keys keep
            // the stored type, and a notification without one is exported without one. A null
            // pluginKey throws NullPointerException.
            if (pluginKey.equals("com.norsabex.atl-announcer-jira")) {
                notificationObj.put("type", "banner".equals(type) ? "dialog" : type);
            } else {
                notificationObj.put("type", type);
            }


            // The "contents" key takes the HTML column, not getContents().
            notificationObj.put("contents", notification.getHtml());
            notificationObj.put("active", notification.getActive());
            notificationObj.put("anonymous", notification.getAnonymous());
            notificationObj.put("delayButton", notification.getDelayButton());
            notificationObj.put("buttonText", notification.getButtonText());
            notificationObj.put("targetProject", notification.getTargetProject());
            notificationObj.put("filterProject", notification.getFilterProject());
            //putting filter groups
            notificationObj.put("filterGroups", notification.getFilterGroups());
            //putting target group
            notificationObj.put("targetGroup", notification.getGroupTarget());
            // Both timestamps are the export time on the local clock, in ISO-8601 local form with
            // no zone; they are not read from the notification.
            LocalDateTime dateTime = LocalDateTime.now();
            String formattedDateTime = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(dateTime);
            notificationObj.put("createdAt",  formattedDateTime);
            notificationObj.put("updatedAt",  formattedDateTime);
            notificationObj.put("ackButton", notification.getShowButton());
            notificationObj.put("id", notification.getID());
        } catch (JSONException e) {
            logger.error("An error occurred at buildNotificationJSONObject : {}", e.getMessage(), e);
            e.printStackTrace();
        }
        // The record type is "notification#id#" plus the id, so notification 7 is tagged
        // "notification#id#7".
        return wrapAsDefaultObject(notificationObj, "notification#id#"+notification.getID());
    }


   @Override
   @Transactional
   public List<Notification> getAllNotificationsV2() {
        List<Notification> notifications = new ArrayList<>();
        activeObjects.stream(Notification.class, Query.select("ACTIVE, ANONYMOUS, BUTTON_TEXT, DATE_RESTRICT, DELAY_BUTTON, DESCRIPTION, DISPLAY, END_DATE, FILTER_GROUPS, FILTER_PROJECT, FILTER_CATEGORY, FILTER_PROJECT_ROLE, FORMAT, GROUP_TARGET, HTML, ID, IS_REQUIRED, NUM_ANON, RESET_BUTTON, SHOW_BUTTON, START_DATE, TARGET_CATEGORIES, TARGET_PROJECT, TARGET_PROJECT_ROLE, TEMP_ACTIVE, TITLE, TOTAL_ANON_DWELL, TYPE, CUSTOM_RECURRENCE_OPTION, RUNNING_TYPE_OPTION, RUNNING_TYPE, RUNNING_FREQ, RECURRING_TYPE_OPTION, RECURRING_TYPE, DAY_OF_WEEK, DAY_OF_MONTH, RECURRING_WEEKLY_TYPE, WEEKLY_START_TIME, WEEKLY_END_TIME, SELECTED_DAYS, FILTER_USER, TARGET_USER"),
                notification -> {
                    notifications.add(notification);
                });
        return notifications;
    }

    @Override
    @Transactional
    public Collection<JSONObject> getAllNotificationUsers() {
        Collection<JSONObject> notificationUsers = new ArrayList<>();
        activeObjects.stream(NotificationUser.class, Query.select("ID, USER, USER_KEY"), notificationUser -> {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("notifications",notificationUser.getNotifications());
                jsonObject.put("user",notificationUser.getUser());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notificationUsers.add(jsonObject);
        });
        return notificationUsers;
    }

    @Override
    public JSONObject getGlobalConfiguration() {
        JSONObject globalConfig = new JSONObject();
        try {
            // Only the values "400", "500" and "600" map to medium, large and xlarge. Any other
            // height, e.g. "300", stays "small", and a null height throws NullPointerException at
            // the first equals.
            String dialogHeight = "small";
            if(globalConfigurationService.getDialogHeight().equals("400")){
                dialogHeight = "medium";
            }else if(globalConfigurationService.getDialogHeight().equals("500")){
                dialogHeight = "large";
            }else if(globalConfigurationService.getDialogHeight().equals("600")){
                dialogHeight= "xlarge";
            }
            globalConfig.put("explainerText", globalConfigurationService.getRemindMeLaterExplainerText());
            globalConfig.put("dialogHeight", dialogHeight);
            globalConfig.put("isRemindMeLaterChecked", globalConfigurationService.getRemindMeLaterEnabled());
            globalConfig.put("remindMeLaterText", globalConfigurationService.getRemindMeLaterText());
            globalConfig.put("mutePeriod", globalConfigurationService.getRemindMeLaterTime());
            globalConfig.put("usageAnalytics", globalConfigurationService.getUsageAnalytics());
            globalConfig.put("userAgent", globalConfigurationService.getUserAgent());
            globalConfig.put("whitelistHTMLTags", globalConfigurationService.getValidHTMLTagsAndAttributes());
            globalConfig.put("projectConfigEnabled", globalConfigurationService.getProjectConfigEnabled());
            globalConfig.put("isEnableDelegationChecked", globalConfigurationService.getGlobalConfiguration().getDelegationConfig());
        } catch (JSONException e) {
            logger.error("Error occurred while building global configuration: {}", e.getMessage(), e);
            // A put failure is logged and rethrown unchecked, so callers get a RuntimeException
            // rather than a partial configuration.
            throw new RuntimeException("Failed to retrieve global configuration.", e);
        }
        // Wrapped with the fixed record type "configuration".
        return wrapAsDefaultObject(globalConfig, "configuration");
    }


    /**
     * Returns {"defaultObj": jsonObject, "recordtype": type}, the envelope that every exported
     * record here shares; a put failure becomes a RuntimeException.
     */
    private JSONObject wrapAsDefaultObject(JSONObject jsonObject, String type) {
        JSONObject defaultObj = new JSONObject();
        try {
            defaultObj.put("defaultObj", jsonObject);
            defaultObj.put("recordtype", type);
            return defaultObj;
        } catch (JSONException e) {
            logger.error("Error occurred while wrapping JSONObject: {}", e.getMessage(), e);
            throw new RuntimeException("Failed to wrap JSONObject.", e);
        }
    }


}
