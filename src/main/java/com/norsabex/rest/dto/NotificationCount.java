/*
 * Carries two counters, one for active and one for inactive notifications, as a JSON-serializable
 * pair. Nothing here computes them, so callers fill them through the setters or fields.
 */
package com.norsabex.rest.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize
public class NotificationCount {

    /**
     * Both counts are primitive ints and start at 0 until set.
     */
    @JsonSerialize
    public int activeNotificationCount;
    @JsonSerialize
    public int inActiveNotificationCount;

    public int getActiveNotificationCount() {
        return activeNotificationCount;
    }

    public void setActiveNotificationCount(int activeNotificationCount) {
        this.activeNotificationCount = activeNotificationCount;
    }

    public int getInActiveNotificationCount() {
        return inActiveNotificationCount;
    }

    public void setInActiveNotificationCount(int inActiveNotificationCount) {
        this.inActiveNotificationCount = inActiveNotificationCount;
    }
}
