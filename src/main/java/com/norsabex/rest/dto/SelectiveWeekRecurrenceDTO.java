/*
 * Holds a recurrence type and a recurrence day as two plain strings for the selective-week option.
 * The class neither validates nor links the two values.
 */
package com.norsabex.rest.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize
public class SelectiveWeekRecurrenceDTO {

    @JsonSerialize
    public String recurrenceType;
    @JsonSerialize
    public String recurrenceDay;

    public String getRecurrenceType() {
        return recurrenceType;
    }

    public void setRecurrenceType(String recurrenceType) {
        this.recurrenceType = recurrenceType;
    }

    public String getRecurrenceDay() {
        return recurrenceDay;
    }

    public void setRecurrenceDay(String recurrenceDay) {
        this.recurrenceDay = recurrenceDay;
    }
}
