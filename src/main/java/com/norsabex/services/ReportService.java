/*
 * Declares user lookups and exports for notification reports: three paged queries that return
 * result maps, a cache of user lists keyed by String, lookups by group and by search term, and CSV
 * export.
 */
package com.norsabex.services;

import com.atlassian.cache.Cache;
import com.atlassian.crowd.embedded.api.User;
import com.norsabex.ao.Notification;

import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVPrinter;

/**
 * User lookups for notification reports. The paged methods take the page size and the page
 * number, counted from 1.
 */
public interface ReportService {
    /**
     * All three paged lookups take the same arguments in the same order: notification, search
     * term, status, page size, page.
     */
    Map<String, Object> getUsersInGroup(Notification notification, String searchTerm, String status, int usersPerPage, int page);

    Map<String, Object> getActiveUsers(Notification notification, String searchTerm, String status, int usersPerPage, int page);

    Cache<String, List<User>> getUserCache();

    List<User> getUsersFromGroups(String groups);

    List<User> getTotalUsers(String searchTerm);

    CSVPrinter exportCSV(Notification notification, OutputStreamWriter outputStreamWriter);

    String fetchExportFilePath(Notification notification);

    Map<String, Object> getTargetedUsers(Notification notification, String searchTerm, String status, int usersPerPage, int page);
}
