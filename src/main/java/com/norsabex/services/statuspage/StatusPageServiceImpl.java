/*
 * Mirrors incidents from a remote status-page API into Active Objects rows and turns each one into
 * an announcement notification. Status-page configs are created and updated from servlet form
 * parameters. Their project and status link rows are deleted and rebuilt on each save.
 * scanForIncidents reads the token settings and walks the active configs in weight order, fetching
 * each config's page incidents over HTTP. It imports new incidents whose status is mapped and that
 * fall within the end-of-life window, rewrites the notification HTML of changed ones, and deletes
 * or switches off stale ones. Incident and IncidentUpdate rows are keyed by the remote ids, config
 * weights are renumbered by move, and the license check returns a message or null.
 */
package com.norsabex.services.statuspage;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import com.norsabex.ao.statuspage.ConfigToProject;
import com.norsabex.ao.statuspage.ConfigToStatus;
import com.norsabex.ao.statuspage.Incident;
import com.norsabex.ao.statuspage.IncidentUpdate;
import com.norsabex.ao.statuspage.StatusPageConfig;
import com.norsabex.services.TokenChangeService;

import java.text.ParseException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Every collaborator arrives through the constructor and sits in a final field, so the instance
 * holds no mutable state of its own. Configs, incidents and notifications all live in Active
 * Objects tables, and the API token lives in plugin settings.
 */
public class StatusPageServiceImpl implements StatusPageService {
    private final Logger logger = LoggerFactory.getLogger(StatusPageServiceImpl.class);

    private final ActiveObjects ao;
    private final NotificationService notificationService;
    private final TokenChangeService tokenChangeService;

    private final PluginSettings settings;
    private final TransactionTemplate transactionTemplate;
    /**
     * Only getCheckLicense reads this manager.
     */
    private final PluginLicenseManager licenseStorageManager;

    public StatusPageServiceImpl(ActiveObjects activeObjects, PluginSettingsFactory settingsFactory, NotificationService notificationService, TokenChangeService tokenChangeService, TransactionTemplate transactionTemplate, PluginLicenseManager licenseStorageManager) {
        this.ao = activeObjects;
        // Settings live under this plugin key; scanForIncidents reads the token config under the
        // same prefix.
        this.settings = settingsFactory.createSettingsForKey("com.norsabex.atl-announcer:atl-announcer");
        this.notificationService = notificationService;
        this.tokenChangeService = tokenChangeService;
        this.transactionTemplate = transactionTemplate;
        this.licenseStorageManager = licenseStorageManager;
    }

    @Override
    public StatusPageConfig[] getAllStatusPageConfigs() {
        // Lowest weight comes first, and move treats this array order as the display order when it
        // renumbers weights.
        return ao.find(StatusPageConfig.class, Query.select().order("WEIGHT ASC"));
    }

    @Override
    public Incident[] getAllIncidents() {
        // Newest incident first.
        return ao.find(Incident.class, Query.select().order("START_DATE DESC"));
    }

    @Override
    public void deleteConfig(HttpServletRequest req) {
        // A missing configId is logged and ignored, but a non-numeric one makes parseInt throw
        // NumberFormatException.
        if (req.getParameter("configId") == null) {
            logger.error("invalid configuration id");
            return;
        }
        int id = Integer.parseInt(req.getParameter("configId"));
        StatusPageConfig config = ao.get(StatusPageConfig.class, id);
        if (config != null) {
            // Rows that reference the config are removed first (status links, project links, then
            // each incident with its updates) and the config row goes last.
            ConfigToStatus[] statuses = ao.find(ConfigToStatus.class, "SP_CONFIG_ID = ?", id);
            ao.delete(statuses);

            ConfigToProject[] projects = ao.find(ConfigToProject.class, "SP_CONFIG_ID = ?", id);
            ao.delete(projects);

            Incident[] incidents = ao.find(Incident.class, "SP_CONFIG_ID = ?", id);
            for (int i = 0; i < incidents.length; i++) {
                // The notification is reached through the incident, so it is read before the
                // incident row is deleted and removed afterwards.
                Notification notification = incidents[i].getNotification();
                IncidentUpdate[] updates = incidents[i].getUpdates();
                for (int j = 0; j < updates.length; j++) {
                    ao.delete(updates[j]);
                }
                ao.delete(incidents[i]);
                if (notification != null) {
                    notificationService.deleteNotification(notification);
                }
            }
            ao.delete(config);
        }
    }

    /**
     * Copies the form fields onto the config loaded by id when id is positive, or onto a newly
     * created row otherwise (createConfig passes -1). The page and the status links are left to
     * the callers, and the row is saved before it is returned.
     */
    private StatusPageConfig populate(HttpServletRequest req, int id) {
        StatusPageConfig config = null;
        if (id > 0) {
            config = ao.get(StatusPageConfig.class, id);

        } else {
            config = ao.create(StatusPageConfig.class);
        }

        // The checkbox counts only when its value is "on", compared case-insensitively; an absent
        // or blank parameter gives false.
        Boolean active = StringUtils.isNotBlank(req.getParameter("active"))
                ? req.getParameter("active").equalsIgnoreCase("on")
                : false;
        String name = req.getParameter("name");
        String description = req.getParameter("description");
        String announcementType = req.getParameter("announcementType");
        String notificationType = req.getParameter("notificationType");
        String eol = req.getParameter("eol");
        // Any non-blank groupsOne value turns group filtering on; the group name itself comes from
        // the separate groups parameter.
        boolean filterGroups = StringUtils.isNotBlank(req.getParameter("groupsOne"));

        config.setActive(active);
        config.setTitle(name);
        config.setDescription(description);
        config.setAnnouncementType(announcementType);
        // notificationType must be an integer string; a null or non-numeric value makes parseInt
        // throw.
        config.setNotificationType(Integer.parseInt(notificationType));
        config.setEOL(eol);
        config.setFilterGroups(filterGroups);
        String group = req.getParameter("groups");
        // With filtering off the stored group is left as it was rather than cleared.
        if (group != null && config.getFilterGroups()) {
            config.setGroup(group);
        }
        // The project links are replaced by the form's.
        ao.delete(ao.find(ConfigToProject.class, "SP_CONFIG_ID = ?", config.getID()));
        String[] projects = req.getParameterValues("projects");
        if (projects != null && projects.length > 0) {
            config.setFilterProjects(true);
            // will keep the value as : projectKey#projectName
            for (String project : projects) {
                ConfigToProject configToProject = ao.create(ConfigToProject.class);
                // The split limit of 2 keeps any further "#" inside the name, so "ABC#My#Proj"
                // gives key ABC and name "My#Proj". A value without "#" has no element 1 and
                // throws ArrayIndexOutOfBoundsException.
                configToProject.setProjectKey(project.split("#", 2)[0]);
                configToProject.setProjectName(project.split("#", 2)[1]);
                configToProject.setStatusPageConfig(config);
                configToProject.save();
            }
        } else {
            config.setFilterProjects(false);
        }
        // Saves the flags and fields set above; the project link rows were already saved one by
        // one.
        config.save();

        return config;
    }

    @Override
    public void updateConfig(HttpServletRequest req) {
        // Unlike deleteConfig, this method does not check configId, so an absent value makes
        // parseInt throw.
        int id = Integer.parseInt(req.getParameter("configId"));

        StatusPageConfig config = populate(req, id);

        // The submitted page, compared case-insensitively with the stored one, chooses one of the
        // three branches below.
        String page = req.getParameter("status-pages");

        // An inactive config that keeps its page keeps its incidents but switches them and their
        // notifications off.
        if (!config.getActive() && config.getPage().equalsIgnoreCase(page)) {
            Incident[] incidents = ao.find(Incident.class, "SP_CONFIG_ID = ?", id);
            for (int i = 0; i < incidents.length; i++) {
                Notification notification = incidents[i].getNotification();
                // updateStatus finds the incident again by its key and switches both the incident
                // and its notification off.
                updateStatus(incidents[i].getKey(), false);
                notification.setActive(false);
                if (notification != null) {
                    notificationService.saveNotification(notification);
                }
            }
        } else if (!config.getPage().equalsIgnoreCase(page)) {
            // The new page is saved before the old incidents are removed.
            config.setPage(page);
            config.save();

            Incident[] incidents = ao.find(Incident.class, "SP_CONFIG_ID = ?", id);

            for (int i = 0; i < incidents.length; i++) {
                Notification notification = incidents[i].getNotification();

                IncidentUpdate[] updates = incidents[i].getUpdates();
                ao.delete(updates);

                ao.delete(incidents[i]);

                if (notification != null) {
                    notificationService.deleteNotification(notification);
                }
            }
        } else {
            // The config is active and keeps its page, so its display settings are pushed onto
            // each existing incident's notification.
            Incident[] incidents = ao.find(Incident.class, "SP_CONFIG_ID = ?", id);
            for (int i = 0; i < incidents.length; i++) {
                // Only a change of type, display, group or projects sets needsUpdate, and only then
                // is saveNotification called.
                boolean needsUpdate = false;
                Notification notification = incidents[i].getNotification();
                if (!notification.getType().equalsIgnoreCase(config.getAnnouncementType())) {
                    notification.setType(config.getAnnouncementType());
                    needsUpdate = true;
                }

                if (notification.getDisplay().intValue() != config.getNotificationType()) {
                    notification.setDisplay(config.getNotificationType());
                    needsUpdate = true;
                }
                if (notification.getFilterGroups() != config.getFilterGroups() || !StringUtils.equals(notification.getGroupTarget(), config.getGroup())) {
                    notification.setFilterGroups(config.getFilterGroups());
                    notification.setGroupTarget(config.getGroup());
                    needsUpdate = true;
                }
                if (config.getFilterProjects()) {
                    List<String> projects = Arrays.asList(config.getProjects()).stream().map(project -> project.getProjectKey()).collect(Collectors.toList());
                    // Each key is wrapped in colons, so keys ABC and XYZ give ":ABC::XYZ:".
                    // createAnnouncement builds the same form, which lets the stored string be
                    // compared directly.
                    String projectKeys = ":" + StringUtils.join(projects, "::") + ":";
                    if (!notification.getFilterProject() || !projectKeys.equals(notification.getTargetProject())) {
                        notification.setFilterProject(true);
                        notification.setTargetProject(projectKeys);
                        needsUpdate = true;
                    }
                } else if (notification.getFilterProject()) {
                    notification.setFilterProject(false);
                    needsUpdate = true;
                }
                if (notification != null && needsUpdate) {
                    notificationService.saveNotification(notification);
                }
            }
        }

        // The status links are replaced wholesale: old rows are deleted, then recreated from the
        // form. With no status selected the parameter is absent and the config keeps none.
        String[] statuses = req.getParameterValues("statuses");
        // The id from the request is used here, which names the same row that populate loaded.
        ConfigToStatus[] configToStatuses = ao.find(ConfigToStatus.class, "SP_CONFIG_ID = ?", id);

        ao.delete(configToStatuses);

        for (String status : ArrayUtils.nullToEmpty(statuses)) {
            ConfigToStatus configToStatus = ao.create(ConfigToStatus.class);
            configToStatus.setStatus(status);
            configToStatus.setStatusPageConfig(config);
            configToStatus.save();
        }
    }

    @Override
    public void createConfig(HttpServletRequest req) {
        // Passing -1 makes populate create a new row instead of loading one.
        StatusPageConfig config = populate(req, -1);

        String page = req.getParameter("status-pages");
        // The page is set here on creation; updateConfig changes it when it differs.
        config.setPage(page);

        String[] statuses = req.getParameterValues("statuses");
        // nullToEmpty turns an absent statuses parameter into zero iterations.
        for (String status : ArrayUtils.nullToEmpty(statuses)) {
            ConfigToStatus configToStatus = ao.create(ConfigToStatus.class);
            configToStatus.setStatus(status);
            configToStatus.setStatusPageConfig(config);
            configToStatus.save();
        }
        // A new config comes last in priority.
        config.setWeight(getAllStatusPageConfigs().length);
        config.save();
    }

    @Override
    public StatusPageConfig getConfig(HttpServletRequest req) {
        return getConfig(req.getParameter("ID"));
    }

    /**
     * A blank or null id returns null without a lookup, and a non-numeric one throws
     * NumberFormatException.
     */
    public StatusPageConfig getConfig(String id) {
        StatusPageConfig config = null;
        if (StringUtils.isNotBlank(id)) {

            config = ao.get(StatusPageConfig.class, Integer.parseInt(id));
        }
        return config;
    }

    @Override
    public void addIncident(JSONObject jsonIncident, StatusPageConfig config, Notification notification) {
        Incident incident = ao.create(Incident.class);

        try {
            // The remote incident id becomes the key that getIncident and scanForIncidents match
            // on.
            incident.setKey(jsonIncident.getString("id"));
            incident.setTitle(jsonIncident.getString("name"));
            incident.setStatusPageConfig(config);
            // Both timestamps are parsed as ISO-8601 instants. The stored updatedDate is what
            // scanForIncidents later compares against to detect remote changes.
            incident.setStartDate(Date.from(Instant.parse(jsonIncident.getString("created_at"))));
            incident.setUpdatedDate(Date.from(Instant.parse(jsonIncident.getString("updated_at"))));
            // true marks the incident as active, and updateStatus flips this flag.
            incident.setStatus(true);
            incident.setNotification(notification);
            incident.save();

            // Each remote update goes through addOrUpdateIncidentUpdate, which inserts it or
            // refreshes it by its remote id.
            JSONArray updates = jsonIncident.getJSONArray("incident_updates");

            for (int i = 0; i < updates.length(); i++) {
                JSONObject jsonUpdate = updates.getJSONObject(i);
                addOrUpdateIncidentUpdate(incident, jsonUpdate);
            }
        } catch (JSONException e) {
            logger.error("Error while parsing JSON resposne");
        } catch (ParseException e) {
            logger.error("Error while parsing JSON resposne");
        }
    }


    @Override
    public Incident getIncident(String incidentKey) {
        // Returns null unless exactly one row matches, so an unknown key and a duplicated key both
        // give null.
        Incident[] incidents = ao.find(Incident.class, "KEY = ?", incidentKey);
        return incidents.length == 1 ? incidents[0] : null;
    }

    public void deleteIncident(Incident incident) {
        ao.get(IncidentUpdate.class);
    }

    private IncidentUpdate getIncidentUpdate(String key) {
        // Same rule as getIncident: null for zero or for several rows with this key.
        IncidentUpdate[] incidentUpdates = ao.find(IncidentUpdate.class, "KEY = ?", key);
        return incidentUpdates.length == 1 ? incidentUpdates[0] : null;
    }

    /**
     * Looks up the update by its remote id. An existing row gets the new date and body but keeps
     * its status, while a new row takes id, status, body and date and is linked to the parent
     * incident.
     */
    private void addOrUpdateIncidentUpdate(Incident parentIncident, JSONObject jsonIncidentUpdate) throws JSONException, ParseException {
        IncidentUpdate update = getIncidentUpdate(jsonIncidentUpdate.getString("id"));
        // The parent is read again by its key rather than used directly, so a key matching zero or
        // several incidents leaves the link null.
        Incident incident = getIncident(parentIncident.getKey());
        if (update != null) {
            //update incidentUpdate
            update.setUpdateDate(Date.from(Instant.parse(jsonIncidentUpdate.getString("updated_at"))));
            update.setMessage(jsonIncidentUpdate.getString("body"));
            update.save();

        } else {
            update = ao.create(IncidentUpdate.class);
            update.setIncident(incident);
            update.setKey(jsonIncidentUpdate.getString("id"));
            update.setStatus(jsonIncidentUpdate.getString("status"));
            update.setMessage(jsonIncidentUpdate.getString("body"));
            update.setUpdateDate(Date.from(Instant.parse(jsonIncidentUpdate.getString("updated_at"))));
            update.save();
        }
    }

    @Override
    public Incident updateIncident(JSONObject jsonIncident, Incident incident) {
        try {
            incident.setUpdatedDate(Date.from(Instant.parse(jsonIncident.getString("updated_at"))));
            incident.setTitle(jsonIncident.getString("name"));
            incident.save();

            JSONArray updates = jsonIncident.getJSONArray("incident_updates");

            for (int i = 0; i < updates.length(); i++) {
                addOrUpdateIncidentUpdate(incident, updates.getJSONObject(i));
            }

        } catch (JSONException | ParseException e) {
            logger.warn("Parse expection while updating the incident :" + e.getMessage());
        }
        return incident;
    }

    /**
     * True as soon as any update has the status "resolved", ignoring case. An incident with no
     * updates counts as unresolved.
     */
    private boolean isIncidentResolved(Incident inc) {
        boolean isResolved = false;
        for (IncidentUpdate update : inc.getUpdates()) {
            if (update.getStatus().equalsIgnoreCase("resolved")) {
                isResolved = true;
                break;
            }
        }
        return isResolved;
    }

    @Override
    public void updateStatus(String incidentKey, boolean status) {
        // The key must match exactly one incident, because getIncident returns null otherwise.
        Incident inc = getIncident(incidentKey);
        inc.setStatus(status);
        inc.save();

        // The notification's active flag mirrors the incident's status.
        Notification notification = inc.getNotification();
        if (notification != null) {
            notification.setActive(status);
            notificationService.saveNotification(notification);
        }
    }

    @Override
    public void scanForIncidents() {
        // The token settings are a Properties object stored under the plugin prefix plus
        // ":token-config"; without it no scan happens.
        Properties props = (Properties) settings.get("com.norsabex.atl-announcer:atl-announcer" + ":" + "token-config");

        if (props == null) {
            logger.info("Statuspage token is not configured. Not scanning for incidents.");
            return;
        }

        // Missing entries become null.
        String baseUrl = props.get("baseUrl") != null ? (String) props.get("baseUrl") : null;
        String apiToken = props.get("apiToken") != null ? (String) props.get("apiToken") : null;
        String applicationType = props.get("applicationType") != null ? (String) props.get("applicationType") : null;
        String prefix = (String) props.get("announcementPrefix");

        StatusPageConfig[] configs = getAllStatusPageConfigs();
        // The query already orders by weight, and this in-memory sort repeats that order, lowest
        // weight first.
        Arrays.sort(configs, Comparator.comparingInt(StatusPageConfig::getWeight));

        for (int i = 0; i < configs.length; i++) {
            if (!configs[i].getActive()) {
                logger.info("config is not active: " + configs[i].getTitle());
                continue;
            }

            String page = configs[i].getPage();
            String eol = configs[i].getEOL();
            // The mapped statuses are lowercased, while the status from the API at the check below
            // is compared as received.
            List<String> statuses = Arrays.asList(configs[i].getStatuses()).stream().map(configStatus -> configStatus.getStatus().toLowerCase()).collect(Collectors.toList());

            try {
                // One HTTP request is made per active config.
                JSONArray incidents = getAllIncidents(baseUrl, apiToken, applicationType, page);

                if (incidents.length() != 0) {
                    for (int j = 0; j < incidents.length(); j++) {
                        JSONObject jsonIncident = incidents.getJSONObject(j);
                        Incident incident = getIncident(jsonIncident.getString("id"));

                        // The mapped statuses choose the incidents imported; one already imported
                        // is followed whatever its status, up to its resolution.
                        if (incident == null && !statuses.contains(jsonIncident.getString("status"))) {
                            logger.info("configuration does not have mapping for this incident status : " + jsonIncident.getString("status") + ", so skipping.");
                            continue;
                        }

                        Instant instant = Instant.parse(jsonIncident.getString("updated_at"));
                        if (incident == null) { // create a notification
                            // A new incident whose last update is older than the end-of-life
                            // window is not imported. With eol "2h" (120 minutes), an incident
                            // updated 150 minutes ago is skipped; MINUTES.between truncates
                            // partial minutes.
                            if (ChronoUnit.MINUTES.between(instant, Instant.now()) > parseTime(eol)) {
                                continue;
                            }
                            Notification notification = createAnnouncement(configs[i], incidents.getJSONObject(j), prefix);
                            addIncident(incidents.getJSONObject(j), configs[i], notification);
                        } else { //check if the incident has been updated
                            instant = Instant.parse(jsonIncident.getString("updated_at"));
                            // A remote updated_at later than the stored one means the incident
                            // changed on the status page.
                            if (instant.compareTo(incident.getUpdatedDate().toInstant()) > 0) { // incident has been updated in the status page
                                // A change to a switched-off incident is ignored while its stored
                                // update time is within the eol window. Past that, the incident
                                // and its notification are switched back on, and those flags are
                                // saved by updateIncident and the notification save below.
                                if (!incident.getStatus()) {
                                    if (ChronoUnit.MINUTES.between(incident.getUpdatedDate().toInstant(), Instant.now()) <= parseTime(eol))
                                        continue;
                                    else {
                                        incident.setStatus(true);
                                        incident.getNotification().setActive(true);
                                    }
                                }
                                incident = updateIncident(jsonIncident, incident);

                                Notification notification = incident.getNotification();
                                // Index 0 of the stored updates is taken as the latest message.
                                IncidentUpdate latestUpdate = incident.getUpdates()[0];

                                // The message and shortlink are HTML-escaped before they are
                                // placed into the markup.
                                String content = StringEscapeUtils.escapeHtml4(latestUpdate.getMessage());
                                String statusPage = StringEscapeUtils.escapeHtml4(jsonIncident.getString("shortlink"));
                                String status = statusLine(configs[i], jsonIncident);

                                // Builds the same layout as createAnnouncement: status line,
                                // message, then a div with the prefix and a link to the page.
                                content = status.concat(content).concat("<br/><br/><div>" + prefix + " <a href=\"" + statusPage + "\">status page</a><div/><br/>");

                                notification.setHtml(content);
                                notification.setTitle(incident.getTitle());
                                notification.save();
                                // Called after the notification is saved with its new HTML and
                                // title.
                                notificationService.resetNotification(notification);
                            } else {
                                // The remote copy is unchanged. A resolved incident whose stored
                                // update is at least eol old is deleted with its updates and
                                // notification; with eol "1d" that is 1440 minutes. An unresolved
                                // one older than that is only switched off.
                                if (ChronoUnit.MINUTES.between(incident.getUpdatedDate().toInstant(), Instant.now()) >= parseTime(eol) && isIncidentResolved(incident)) { // resolved incident past its end of life
                                    Notification staleNotification = incident.getNotification();
                                    IncidentUpdate[] updates = incident.getUpdates();
                                    ao.delete(updates);
                                    ao.delete(incident);
                                    if (staleNotification != null)
                                        notificationService.deleteNotification(staleNotification);
                                } else if (ChronoUnit.MINUTES.between(incident.getUpdatedDate().toInstant(), Instant.now()) > parseTime(eol)) {
                                    updateStatus(incident.getKey(), false);
                                }
                            }
                        }
                        // The match is case-sensitive, and the token update runs once for each
                        // incident that was not skipped by a continue above.
                        if (configs[i].getAnnouncementType().equals("login") || configs[i].getAnnouncementType().equals("intercept")) {
                            tokenChangeService.updateToken();
                        }
                    }
                }
            } catch (JSONException e) {
                logger.error("Error while parsing the response");
                return;
            } catch (ParseException e) {
                logger.error("Error while parsing the response");
                return;
            } catch (Exception ex) {
                logger.error("Error while parsing the response ", ex);
                return;
            }
        }
    }

    /**
     * Checks "d", then "h", then "m", and multiplies the number before the first such letter. "3d"
     * gives 4320, "12h" gives 720, "45m" gives 45, and "2h30m" gives 120 because the "h" branch
     * wins. A value with none of these letters gives 0, and a non-numeric prefix throws
     * NumberFormatException.
     */
    private int parseTime(String eol) {
        int minutes = 0;
        if (eol.contains("d")) {
            minutes = Integer.parseInt(eol.split("d")[0]) * 24 * 60;
        } else if (eol.contains("h")) {
            minutes = Integer.parseInt(eol.split("h")[0]) * 60;
        } else if (eol.contains("m")) {
            minutes = Integer.parseInt(eol.split("m")[0]);
        }
        return minutes;
    }

    // creates the announcement for a new incident
    private Notification createAnnouncement(StatusPageConfig config, JSONObject incident, String prefix) throws JSONException, ParseException {
        // The first entry of incident_updates supplies the message body shown in the announcement.
        JSONArray updates = incident.getJSONArray("incident_updates");
        JSONObject latestUpdate = updates.getJSONObject(0);

        String name = incident.getString("name");
        String status = null;

        Notification notification = notificationService.createNewNotification();
        // Start and end are both set to now, but dateRestrict is set false below, so these dates
        // restrict nothing.
        notification.setDescription("");
        notification.setAnonymous(false);
        notification.setButtonText("");
        notification.setShowButton(true);
        notification.setActive(true);
        notification.setFormat(0);
        notification.setStartDate(new Date());
        notification.setEndDate(new Date());
        String content = StringEscapeUtils.escapeHtml4(latestUpdate.getString("body"));
        String statusPage = StringEscapeUtils.escapeHtml4(incident.getString("shortlink"));
        status = statusLine(config, incident);

        content = status.concat(content).concat("<br/><br/><div>" + prefix + " <a href=\"" + statusPage + "\">status page</a><div/><br/>");

        notification.setHtml(content);
        notification.setDisplay(config.getNotificationType());
        // Both filters start off and are switched on only when the config asks for them.
        notification.setFilterGroups(false);
        notification.setFilterProject(false);
        notification.setDateRestrict(false);
        notification.setTitle(name);
        notification.setType(config.getAnnouncementType());
        if (config.getFilterGroups()) {
            notification.setFilterGroups(true);
            String group = config.getGroup();
            notification.setGroupTarget(group);
        }
        if (config.getFilterProjects()) {
            notification.setFilterProject(true);
            List<String> projects = Arrays.asList(config.getProjects()).stream().map(project -> project.getProjectKey()).collect(Collectors.toList());
            String projectKeys = ":" + StringUtils.join(projects, "::") + ":";
            notification.setTargetProject(projectKeys);
        }
        // Active was set true and dateRestrict false above, so this reaches setTempActive(true).
        if (notification.getActive()) {
            if (BooleanUtils.isTrue(notification.getDateRestrict())) {
                Date currentDate = new Date();
                notification.setTempActive(currentDate.compareTo(notification.getStartDate()) > -1 && currentDate.compareTo(notification.getEndDate()) < 1);
                tokenChangeService.updateToken();
            } else {
                notification.setTempActive(true);
            }
        } else if (notification.getActive()) {
            notification.setTempActive(false);
        }

        // The saved notification is returned so addIncident can link it to the new incident.
        notificationService.saveNotification(notification);
        return notification;

    }

    /**
     * The announcement's status line. Dialog and intercept announcements start directly with it;
     * the other types get a leading line break.
     */
    private String statusLine(StatusPageConfig config, JSONObject incident) throws JSONException {
        // The type is compared case-insensitively, and the incident status is HTML-escaped.
        if (!config.getAnnouncementType().equalsIgnoreCase("dialog") && !config.getAnnouncementType().equalsIgnoreCase("intercept")) {
            return "<br/>Status: <b>" + StringEscapeUtils.escapeHtml4(incident.getString("status")) + "</b><br/>";
        } else
            return "Status: <b>" + StringEscapeUtils.escapeHtml4(incident.getString("status")) + "</b><br/>";
    }

    /*
     returns list of incidents for given page
     * */
    private JSONArray getAllIncidents(String baseUrl, String apiToken, String applicationType, String configPage) throws JSONException {
        // The page id and "/incidents.json" are appended directly, so baseUrl must already end
        // with the path and its slash. A base ending in "pages/" with page "abc" gives
        // "pages/abc/incidents.json".
        String fullUrl = baseUrl.concat((configPage + "/incidents.json"));
        String responseBody;
        if ("BITBUCKET".equals(applicationType)) {
            responseBody = getJerseyResponse(fullUrl, apiToken);
        } else {
            responseBody = getResponse(fullUrl, apiToken);
        }
        JSONArray incidents = new JSONArray();
        // A null body yields an empty array; otherwise the body must be a JSON array, or JSONArray
        // throws JSONException.
        if (responseBody != null) {
            incidents = new JSONArray(responseBody);
        }
        return incidents;

    }

    /**
     * Saves a single config inside a transaction; reOrder calls it from within its own
     * transaction.
     */
    private void updatePriority(final StatusPageConfig config) {
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                config.save();
                return null;
            }
        });
    }

    /**
     * Weights are assigned 1, 2, 3 and so on in array order, so the array handed in fixes the new
     * priority.
     */
    private void reOrder(final StatusPageConfig[] configs) {
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                int weight = 1;
                for (StatusPageConfig config : configs) {
                    config.setWeight(weight);
                    updatePriority(config);
                    weight++;
                }
                return null;
            }
        });
    }

    /*
     returns list of pages for given api token
     * */
    @Override
    public List<JSONObject> getPages(String baseUrl, String apiToken, String applicationType) throws JSONException {
        // Sends one GET to baseUrl itself, which must answer with a JSON array of page objects. A
        // null body yields an empty list.
        List<JSONObject> pageList = Lists.newArrayList();
        String responseBody;
        if ("BITBUCKET".equals(applicationType)) {
            responseBody = getJerseyResponse(baseUrl, apiToken);
        } else {
            responseBody = getResponse(baseUrl, apiToken);
        }
        JSONArray pages = null;
        if (responseBody != null) {
            logger.debug("responseBody : " + responseBody);
            pages = new JSONArray(responseBody);

            for (int i = 0; i < pages.length(); i++) {
                pageList.add(pages.getJSONObject(i));
            }
        }
        return pageList;
    }

    /**
     * Sends the token in an "OAuth <token>" Authorization header. A RestClientException is logged
     * and rethrown, and in scanForIncidents that reaches the catch that ends the scan.
     */
    private String getResponse(String baseUrl, String apiToken) {
        RestTemplate restTemplate = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        headers.add("Authorization", "OAuth " + apiToken);
        HttpEntity<String> request = new HttpEntity<String>(headers);
        try {
            ResponseEntity<String> response = restTemplate.exchange(baseUrl, HttpMethod.GET, request, String.class);

            if (response.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                throw new RuntimeException("Authentication Error");
            }
            return response.getBody();
        } catch (RestClientException e) {
            logger.error("Error while fetching the response from statuspage.io", e);
            throw e;
        }


    }

    private String getJerseyResponse(String url, String apiToken) {


        // Any Throwable here, including the "Authentication Error" RuntimeException thrown on 401
        // inside this block, or a linkage error when the javax.ws.rs client is unavailable,
        // switches to the com.sun.jersey client below.
        try {
            logger.info("Attempting to use javax.ws.rs.client (Bitbucket 9+ or newer) for API request.");

            Client client = ClientBuilder.newClient();
            WebTarget target = client.target(url);


            // MediaType here is Spring's, and String.valueOf of APPLICATION_JSON gives
            // "application/json".
            Response response = target.request(String.valueOf(MediaType.APPLICATION_JSON))
                    .header("Authorization", "OAuth " + apiToken)
                    .accept("application/json")
                    .get();


            int statusCode = response.getStatus();
            if (statusCode == 401) {
                throw new RuntimeException("Authentication Error");
            }

            logger.info("Response successfully received using javax.ws.rs.client.");
            return response.readEntity(String.class);

        } catch (Throwable throwable) {
            logger.error("Error while fetching the response using the javax.ws.rs client", throwable);
            logger.info("Fallback: Using com.sun.jersey.api.client (for lower Bitbucket versions).");


            com.sun.jersey.api.client.Client client = com.sun.jersey.api.client.Client.create();
            WebResource webResource = client.resource(url);
            ClientResponse clientResponse = webResource.header("Authorization", "OAuth " + apiToken)
                    .type("application/json")
                    .accept("application/json")
                    .get(ClientResponse.class);

            // A 401 from the fallback client throws out of this method, since nothing catches it
            // here.
            int statusCode = clientResponse.getStatus();
            if (statusCode == 401) {
                throw new RuntimeException("Authentication Error");
            }


            logger.info("Response successfully received using com.sun.jersey.api.client.");
            return clientResponse.getEntity(String.class);
        }

    }

    @Override
    public void move(String movingId, String afterThisId) {
        StatusPageConfig[] configs = getAllStatusPageConfigs();
        StatusPageConfig thisConfig, afterConfig = null;

        thisConfig = getConfig(movingId);

        // without an anchor the config moves to the top
        if (afterThisId != null && !afterThisId.isEmpty()) {
            afterConfig = getConfig(afterThisId);
        }


        int movingItemIndex = -1;
        int afterThisItemIndex = -1;

        for (int i = 0; i < configs.length; i++) {
            // Ids are compared as strings with the request values, and the moving config is never
            // also taken as the anchor.
            if (String.valueOf(configs[i].getID()).equalsIgnoreCase(movingId)) {
                movingItemIndex = i;
            } else if ((afterConfig != null) && String.valueOf(configs[i].getID()).equalsIgnoreCase(afterThisId)) {
                afterThisItemIndex = i;
            }
        }

        // An absent or unknown anchor leaves afterThisItemIndex at -1, which sends the move into
        // the else branch. Moving down, [A,B,C,D] with A after C has indices 0 and 2: B and C
        // shift to 0 and 1, and A lands at 2, giving [B,C,A,D].
        if (movingItemIndex < afterThisItemIndex) {
            // moving down: the entries up to the anchor shift up one slot, and the moving one
            // takes the anchor's old slot
            for (int i = movingItemIndex; i < afterThisItemIndex; i++) {
                configs[i] = configs[i + 1];
            }
            configs[afterThisItemIndex] = thisConfig;
        } else {
            // moving up (or to the top, where the anchor index is -1): the entries after the
            // anchor shift down one slot. With [A,B,C,D], moving D after A gives [A,B,B,C], and D
            // is then placed at index 1.
            for (int i = movingItemIndex - 1; i > afterThisItemIndex; i--) {
                configs[i + 1] = configs[i];
            }
            configs[afterThisItemIndex + 1] = thisConfig;
        }

        // Writes weights 1 to n in the rearranged order.
        reOrder(configs);

    }

    @Override
    public String getCheckLicense() {
        // Returns null only when a license is present and reports no error. Otherwise it returns a
        // message for the user, with EXPIRED picked out by the error's enum name.
        if (licenseStorageManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = licenseStorageManager.getLicense().get();
            if (pluginLicense.getError().isDefined()) {
                if (pluginLicense.getError().get().name().equals("EXPIRED"))
                    return "The evaluation license has expired. Please contact your System administrator";
                else
                    return "An error occurred while validating your license for this plugin: " + pluginLicense.getError().get().name();
            } else {
                return null;
            }
        } else {
            return "Plugin is not licensed. In order to evaluate this plugin you need to create an evaluation license";
        }
    }

}
