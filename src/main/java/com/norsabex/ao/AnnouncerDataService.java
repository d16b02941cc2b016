package com.norsabex.ao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This interface-level annotation marks every method for an ActiveObjects transaction.
 */
@Transactional
public interface AnnouncerDataService {
    /**
     * Returns one wrapped record per notification; users maps "jira.userkey/" plus a user key
     * to the user's cloud id.
     */
    Collection<JSONObject> getAllNotifications(String pluginKey, Map<String, String> users);
    Collection<JSONObject> getAllNotificationUsers();
    JSONObject getGlobalConfiguration() throws JSONException;
    List<Notification> getAllNotificationsV2();
    void saveNotificationExportStatus(Notification notification, boolean status);
}
