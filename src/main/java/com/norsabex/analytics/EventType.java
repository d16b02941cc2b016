/*
 * Lists the kinds of event reported, each carrying the snake-case label that toString returns, so
 * REMIND_ME_LATER prints as "remind_me_later".
 */
package com.norsabex.analytics;

public enum EventType {
    INSTALL("install"), UNINSTALL("uninstall"),
    LICENSE_ADDED("license_added"), LICENSE_UPDATED("license_updated"),
    ANNOUNCEMENT_DELETED("announcement_deleted"),USAGE_ANALYTICS("usage_analytics"),
    DELEGATION("delegation"), USER_AGENTS("user_agents"),REMIND_ME_LATER("remind_me_later"),
    HTML_SETTINGS("html_settings");

    private String eventType;

    EventType(String eventType) {
        this.eventType = eventType;
    }

    @Override
    public String toString() {
        return eventType;
    }
}
