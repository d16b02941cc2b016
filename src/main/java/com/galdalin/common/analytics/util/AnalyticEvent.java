/*
 * Names the event types and sub-event types an application can report, plus common attribute keys
 * for event data; each enum constant maps to the lower-case string returned by getEvent.
 */
package com.galdalin.common.analytics.util;

/**
 * Represent the different events triggered by the application.
 * <br>Some events have sub events associated.
 */
public interface AnalyticEvent {

    /**
     * Interface fields are implicitly static and final, and the nested enums inherit them, so
     * Event.TYPE_ATTRIBUTE also works.
     */
    String TYPE_ATTRIBUTE = "type";
    String ERROR_ATTRIBUTE = "error";
    String SETTINGS_ATTRIBUTE = "settings";
    String MACRO_PARMS_ATTRIBUTE = "macroParms";
    String MACRO_NAME_ATTRIBUTE = "macroName";

    enum Event implements AnalyticEvent {

        INSTALL("install"),
        UNINSTALL("uninstall"),
        MIGRATION("migration"),
        PROFILE("profile"),
        GLOBALCONFIG("globalconfig"),
        ERROR("error"),
        LICENSED("licensed"),
        MACRO("macro"),
        WORKFLOW("workflow"),
        SECUREDMACROS("securedmacros");

        private final String event;

        Event(String event) {
            this.event = event;
        }

        /**
         * Returns the wire string, such as install for INSTALL; name() would give the upper-case
         * constant instead.
         */
        public String getEvent() {
            return event;
        }
    }

    enum SubEvent implements AnalyticEvent {

        ADDED("added"),
        UPDATED("updated"),
        EXPIRED("expired"),
        REMOVED("removed"),
        CREATEISSUE("createissue"),
        CREATESUBTASK("createsubtask"),
        UPDATEISSUE("updateissue"),
        VALIDATOR("validator"),
        /**
         * The last five sub-event strings use hyphens, so they differ from their constant names by
         * more than case.
         */
        NEWMACRO("new-macro"),
        LICENSEADDED("license-added"),
        LICENSEUPDATED("license-updated"),
        LICENSEEXPIRED("license-expired"),
        LICENSEREMOVED("license-removed");

        private final String event;

        SubEvent(String event) {
            this.event = event;
        }

        public String getEvent() {
            return event;
        }
    }

}
