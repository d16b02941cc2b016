/*
 * Contract for reporting a usage event to analytics, with or without extra event data.
 */
package com.norsabex.analytics;

import java.util.Map;

public interface AnnouncerAnalytics {

    public void postEventInfo(EventType eventType);

    public void postEventInfo(EventType eventType, Map<String, Object> eventDataMap);

}
