/*
 * Serves the plugin-wide settings under /global-config, reading and writing each one as a string
 * under its own fixed key in the global PluginSettings store. Each POST saves the posted value as
 * given and echoes the same entity back, and four of them first send an analytics event built by
 * constructEventMap. The GET for the project setting returns the stored string, while the other
 * GETs report only whether their key holds any value at all. Every request asks the factory for
 * the global settings again, so the class keeps no state of its own beyond the two injected
 * services.
 */
package com.norsabex.rest;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.norsabex.analytics.AnnouncerAnalytics;
import com.norsabex.analytics.EventType;
import com.norsabex.rest.entities.SimpleValueEntity;

import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path ("/global-config")
@WebSudoRequired
public class GlobalConfigurationEndPoint
{
    // Used per request through createGlobalSettings(); the settings object is never held in a
    // field, so each call sees the store as it is at that moment.
    private final PluginSettingsFactory pluginSettingsFactory;
    // Receives the events from saveProjectConfig, setIgnoredUserAgents, setRemindMeLaterConfig and
    // setWhiteListedHtmlTags; the other POSTs send nothing.
    private final AnnouncerAnalytics announcerAnalytics;

    @Inject
    public GlobalConfigurationEndPoint (final PluginSettingsFactory pluginSettingsFactory, final AnnouncerAnalytics announcerAnalytics)
    {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.announcerAnalytics = announcerAnalytics;
    }

    // Unlike the other GET methods, this returns the stored value itself, so a stored "false"
    // reads back as "false".
    @Path ("/project")
    @Produces ({MediaType.APPLICATION_JSON})
    @GET
    public Response getProjectConfig()
    {
        SimpleValueEntity simpleValueEntity = new SimpleValueEntity();

        final PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        // The cast assumes the key holds a String; any other stored type would throw
        // ClassCastException here instead of returning a response.
        String value = (String) globalSettings.get("norsabex.announcer.projects");
        // The stored value, as the setting's other readers take it; unset counts as "false".
        if (value == null)
        {
            simpleValueEntity.setValue("false");
        }
        else
        {
            simpleValueEntity.setValue(value);
        }

        return Response.ok(simpleValueEntity).build();
    }

    @Path ("/project")
    @Produces ({MediaType.APPLICATION_JSON})
    @Consumes ({MediaType.APPLICATION_JSON})
    @POST
    @WebSudoRequired
    public Response saveProjectConfig(SimpleValueEntity simpleValueEntity)
    {
        // The operation is the posted value in upper case, so posting "true" records "TRUE"; a
        // null value throws at toUpperCase before the event is sent or anything is stored.
        Map<String, Object> eventDataMap = constructEventMap(EventType.DELEGATION, simpleValueEntity.getValue().toUpperCase());
        // The event is sent before the setting is written, so it goes out even if the put that
        // follows throws.
        this.announcerAnalytics.postEventInfo(EventType.DELEGATION, eventDataMap);
        final PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        // Stored as given, not upper-cased, so GET /project returns exactly this string.
        globalSettings.put("norsabex.announcer.projects", simpleValueEntity.getValue());
        return Response.ok(simpleValueEntity).build();
    }

    // Existence check only: "true" when any value is stored, "false" otherwise.
    @Path ("/ignore-useragent")
    @Produces ({MediaType.APPLICATION_JSON})
    @GET
    @WebSudoRequired
    public Response getIgnoredUserAgents()
    {
        SimpleValueEntity simpleValueEntity = new SimpleValueEntity();

        final PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        // Only the presence of this key is checked; the stored list is not sent back to the
        // caller.
        String value = (String) globalSettings.get("norsabex.announcer.ignored.userAgents");
        if (value == null)
        {
            simpleValueEntity.setValue("false");
        }
        else
        {
            // Any non-null value gives "true", whatever its contents.
            simpleValueEntity.setValue("true");
        }

        return Response.ok(simpleValueEntity).build();
    }

    @Path ("/ignore-useragent")
    @Produces ({MediaType.APPLICATION_JSON})
    @Consumes ({MediaType.APPLICATION_JSON})
    @POST
    @WebSudoRequired
    public Response setIgnoredUserAgents(SimpleValueEntity simpleValueEntity)
    {
        // The operation is always "ON", whatever value is posted, so a request that replaces the
        // list with another value is recorded the same way.
        Map<String, Object> eventDataMap = constructEventMap(EventType.USER_AGENTS, "ON");
        this.announcerAnalytics.postEventInfo(EventType.USER_AGENTS, eventDataMap);
        final PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        // Overwrites any earlier value under this key; GET /ignore-useragent then reports "true".
        globalSettings.put("norsabex.announcer.ignored.userAgents", simpleValueEntity.getValue());
        return Response.ok(simpleValueEntity).build();
    }

    @Path ("/ignore-urls")
    @Produces ({MediaType.APPLICATION_JSON})
    @Consumes ({MediaType.APPLICATION_JSON})
    @POST
    @WebSudoRequired
    public Response setIgnoredUrls(SimpleValueEntity simpleValueEntity)
    {
        final PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        // Stored with no analytics event, and no GET for this key is declared in this class.
        globalSettings.put("norsabex.announcer.ignored.urls", simpleValueEntity.getValue());
        return Response.ok(simpleValueEntity).build();
    }

    @Path ("/dialog-height")
    @Produces ({MediaType.APPLICATION_JSON})
    @GET
    @WebSudoRequired
    public Response getDialogHeight()
    {
        SimpleValueEntity simpleValueEntity = new SimpleValueEntity();

        final PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        // The stored height is not returned; the response only tells whether one has been set.
        final String value = (String) globalSettings.get("norsabex.announcer.dialog.height");
        if (value == null)
        {
            simpleValueEntity.setValue("false");
        }
        else
        {
            simpleValueEntity.setValue("true");
        }

        return Response.ok(simpleValueEntity).build();
    }

    @Path ("/dialog-height")
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    @POST
    @WebSudoRequired
    public Response setDialogHeight(SimpleValueEntity simpleValueEntity)
    {
        final PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        // The value is stored as a string without any check that it is a number.
        globalSettings.put("norsabex.announcer.dialog.height", simpleValueEntity.getValue());
        return Response.ok(simpleValueEntity).build();
    }

    @Path ("/remind-me-later")
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    @POST
    @WebSudoRequired
    public Response setRemindMeLaterConfig(SimpleValueEntity simpleValueEntity)
    {
        /* Send analytics */
        Map<String, Object> eventDataMap = constructEventMap(EventType.REMIND_ME_LATER, simpleValueEntity.getValue().toUpperCase());
        // The event sends the posted value in upper case, while the setting below is stored
        // unchanged; a null value throws before either step happens.
        this.announcerAnalytics.postEventInfo(EventType.REMIND_ME_LATER, eventDataMap);
        final PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        // Stored as given, so later readers of this key see the caller's original case.
        globalSettings.put("norsabex.announcer.remindmelater", simpleValueEntity.getValue());
        return Response.ok(simpleValueEntity).build();
    }

    @Path ("/remind-me-later-text")
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    @POST
    @WebSudoRequired
    public Response setRemindMeLaterText(SimpleValueEntity simpleValueEntity)
    {
        final PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        // Free text stored without analytics; nothing in this class reads it back.
        globalSettings.put("norsabex.announcer.remindmelater.text", simpleValueEntity.getValue());
        return Response.ok(simpleValueEntity).build();
    }

    @Path ("/remind-me-later-explainer-text")
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    @POST
    @WebSudoRequired
    public Response setRemindMeLaterExplainerText(SimpleValueEntity simpleValueEntity)
    {
        final PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        // Stored unchanged alongside the other remind-me-later keys and not read back in this
        // class.
        globalSettings.put("norsabex.announcer.remindmelater.explainer.text", simpleValueEntity.getValue());
        return Response.ok(simpleValueEntity).build();
    }

    @Path ("/remind-me-later-time")
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    @POST
    @WebSudoRequired
    public Response setRemindMeLaterTime(SimpleValueEntity simpleValueEntity)
    {
        final PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        // The time arrives and is stored as a string; nothing here parses or range-checks it.
        globalSettings.put("norsabex.announcer.remindmelater.time", simpleValueEntity.getValue());
        return Response.ok(simpleValueEntity).build();
    }

    @Path ("/html-whitelist-tags")
    @Produces ({MediaType.APPLICATION_JSON})
    @GET
    @WebSudoRequired
    public Response getWhiteListedHtmlTags()
    {
        SimpleValueEntity simpleValueEntity = new SimpleValueEntity();
        final PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();

        // As with the other presence checks, only a null value gives "false"; the tag list itself
        // stays on the server.
        String value = (String) globalSettings.get("norsabex.announcer.html.whitelist.tags");
        if (value == null)
        {
            simpleValueEntity.setValue("false");
        }
        else
        {
            simpleValueEntity.setValue("true");
        }

        return Response.ok(simpleValueEntity).build();
    }

    @Path ("/html-whitelist-tags")
    @Produces ({MediaType.APPLICATION_JSON})
    @Consumes ({MediaType.APPLICATION_JSON})
    @POST
    @WebSudoRequired
    public Response setWhiteListedHtmlTags(SimpleValueEntity simpleValueEntity)
    {
        /* Send analytics */
        Map<String, Object> eventDataMap = constructEventMap(EventType.HTML_SETTINGS, "ON");
        // As with the user-agent setting, the operation is always "ON" and does not depend on the
        // posted value.
        this.announcerAnalytics.postEventInfo(EventType.HTML_SETTINGS, eventDataMap);
        final PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        // A later GET /html-whitelist-tags answers "true" once this key holds any value.
        globalSettings.put("norsabex.announcer.html.whitelist.tags", simpleValueEntity.getValue());
        return Response.ok(simpleValueEntity).build();
    }

    // Builds the analytics payload from exactly two entries: "type" holds the EventType itself and
    // "Operation" holds the given string. The keys are string literals, which stay reachable, so
    // the weak map does not drop its entries while the event is being posted.
    private static Map<String, Object> constructEventMap(final EventType type, String event)
    {
        Map<String, Object> eventDataMap = new WeakHashMap<String, Object>();
        eventDataMap.put("type", type);
        eventDataMap.put("Operation", event);
        return eventDataMap;
    }
}
