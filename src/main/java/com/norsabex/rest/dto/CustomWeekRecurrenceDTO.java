/*
 * Carries the custom weekly window of a recurrence: the hours it starts and ends and the weekdays
 * it applies on. Each field is public, marked for Jackson serialization and mirrored by a getter
 * and setter pair.
 */
package com.norsabex.rest.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

/**
 * Hours are "HH:mm" strings and weekdays are full English day names in any case, e.g. "Monday".
 * All of them may be null; the reader validates them.
 */
@JsonSerialize
public class CustomWeekRecurrenceDTO {

    @JsonSerialize
    public String fromHours;
    @JsonSerialize
    public String toHours;
    /**
     * The list is kept exactly as sent, so it may be empty or hold the same day twice.
     */
    @JsonSerialize
    public List<String> weekdays;

    public String getFromHours() {
        return fromHours;
    }

    public void setFromHours(String fromHours) {
        this.fromHours = fromHours;
    }

    public String getToHours() {
        return toHours;
    }

    public void setToHours(String toHours) {
        this.toHours = toHours;
    }

    public List<String> getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(List<String> weekdays) {
        this.weekdays = weekdays;
    }
}
