package com.norsabex.services;

import com.atlassian.cache.Cache;
import com.atlassian.crowd.embedded.api.User;
import com.norsabex.ao.Notification;

import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVPrinter;

/**
 * User lookups for notification reports. The paged methods return a window that starts at offset
 * and holds at most limit entries.
 */
public interface ReportService {
    Map<String, Object> getUsersInGroup(Notification notification, String groupName, String exclude, int offset, int limit);

    Map<String, Object> getActiveUsers(Notification notification, String exclude, String activityRange, int offset, int limit);

    Cache<String, List<User>> getUserCache();

    /**
     * The groups arrive as a single string, not as a list.
     */
    List<User> getUsersFromGroups(String groups);

    List<User> getTotalUsers(String groups);

    /**
     * The CSV printer writes into the writer the caller supplies.
     */
    CSVPrinter exportCSV(Notification notification, OutputStreamWriter outputStreamWriter);

    String fetchExportFilePath(Notification notification);

    Map<String, Object> getTargetedUsers(Notification notification, String exclude, String activityRange, int offset, int limit);
}
