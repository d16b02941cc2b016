/*
 * Holds one analytics event: the name of the collection it is posted to and its data map. The
 * fields are final, but the map is kept as given, so later changes the caller makes to it still
 * show through.
 */
package com.galdalin.common.analytics.bean;

import java.util.Map;

/**
 * One event: the collection it is posted to and its data, which is sent under eventInfo.
 */
public class EventDetails {

    private final String collectionName;
    private final Map<String, Object> eventData;

    public EventDetails(String collectionName, Map<String, Object> eventData) {
        this.collectionName = collectionName;
        this.eventData = eventData;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public Map<String, Object> getEventData() {
        return eventData;
    }
}
