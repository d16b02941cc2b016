/*
 * Carries a recurrence from a REST payload: the start and end date-times, whether it runs without
 * an end, and an optional custom recurrence. Each public field is marked for Jackson serialization
 * and also has a getter and setter, and both forms refer to the same value. Nothing is checked
 * when the object is bound.
 */
package com.norsabex.rest.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Dates are "yyyy-MM-dd HH:mm" strings; they are parsed and checked by the code that reads them.
 */
@JsonSerialize
public class RecurrenceDTO {

    /**
     * Kept as text so that a badly formed date shows up where the value is read, not when the
     * payload is bound.
     */
    @JsonSerialize
    public String fromDateTime;
    @JsonSerialize
    public String toDateTime;
    /**
     * A primitive, so it reads as false when not supplied and toDateTime is then required.
     */
    @JsonSerialize
    public boolean runIndefinitely;
    /**
     * This is null when the payload carries no custom recurrence.
     */
    @JsonSerialize
    public CustomRecurrenceDTO customRecurrence;

    public String getFromDateTime() {
        return fromDateTime;
    }

    public void setFromDateTime(String fromDateTime) {
        this.fromDateTime = fromDateTime;
    }

    public String getToDateTime() {
        return toDateTime;
    }

    public void setToDateTime(String toDateTime) {
        this.toDateTime = toDateTime;
    }

    public boolean isRunIndefinitely() {
        return runIndefinitely;
    }

    public void setRunIndefinitely(boolean runIndefinitely) {
        this.runIndefinitely = runIndefinitely;
    }

    public CustomRecurrenceDTO getCustomRecurrence() {
        return customRecurrence;
    }

    public void setCustomRecurrence(CustomRecurrenceDTO customRecurrence) {
        this.customRecurrence = customRecurrence;
    }
}
