/*
 * Declares three ways to post events: one prepared EventDetails, an event type with its data map,
 * or a whole collection of prepared events at once.
 */
package com.galdalin.common.analytics.core;

import com.galdalin.common.analytics.bean.EventDetails;

import java.util.Collection;
import java.util.Map;

/**
 * Posts analytics events. Implementations send in the background and never throw to the caller.
 */
public interface AnalyticsService {

    void addEvent(EventDetails eventDetails);

    void addEvent(String eventType, Map<String, Object> eventData);

    void addEvents(Collection<EventDetails> eventDetailsList);
}
