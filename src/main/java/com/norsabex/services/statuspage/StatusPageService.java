/*
 * Declares the status page operations: configurations are created, read, updated and deleted from
 * HTTP request data, and incidents are built from JSON and tied to a config and a notification,
 * alongside incident status updates, scanning and page lookup.
 */
package com.norsabex.services.statuspage;

import com.atlassian.activeobjects.tx.Transactional;
import com.norsabex.ao.Notification;
import com.norsabex.ao.statuspage.Incident;
import com.norsabex.ao.statuspage.StatusPageConfig;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Active Objects Transactional annotation runs each call through this interface inside a
 * database transaction.
 */
@Transactional
public interface StatusPageService {


    StatusPageConfig[] getAllStatusPageConfigs();

    void deleteConfig(HttpServletRequest request);

    void createConfig(HttpServletRequest request);

    void updateConfig(HttpServletRequest request);

    StatusPageConfig getConfig(HttpServletRequest request);

    void move(String source, String target);

    void addIncident(JSONObject jsonIncident, StatusPageConfig config, Notification notification);

    Incident getIncident(String id);

    Incident[] getAllIncidents();

    Incident updateIncident(JSONObject jsonIncident, Incident incident);


    void updateStatus(String incidentKey, boolean status);

    void scanForIncidents();
    List<JSONObject> getPages(String baseUrl, String apiToken, String applicationType) throws JSONException;
    String getCheckLicense();

}
