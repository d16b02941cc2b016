/*
 * Holds the three recurrence shapes a custom schedule can carry, each as a nested DTO that Jackson
 * writes out as a nested JSON object. Any of them may be null, and nothing here checks how many
 * are set.
 */
package com.norsabex.rest.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize
public class CustomRecurrenceDTO {

    /**
     * Null until set; when present it carries a frequency type string and an int duration.
     */
    @JsonSerialize
    public DailyRecurrenceDTO dailyRecurrence;
    @JsonSerialize
    public SelectiveWeekRecurrenceDTO selectiveWeekRecurrence;
    @JsonSerialize
    public CustomWeekRecurrenceDTO customWeekRecurrence;

    public DailyRecurrenceDTO getDailyRecurrence() {
        return dailyRecurrence;
    }

    public void setDailyRecurrence(DailyRecurrenceDTO dailyRecurrence) {
        this.dailyRecurrence = dailyRecurrence;
    }

    public SelectiveWeekRecurrenceDTO getSelectiveWeekRecurrence() {
        return selectiveWeekRecurrence;
    }

    public void setSelectiveWeekRecurrence(SelectiveWeekRecurrenceDTO selectiveWeekRecurrence) {
        this.selectiveWeekRecurrence = selectiveWeekRecurrence;
    }

    public CustomWeekRecurrenceDTO getCustomWeekRecurrence() {
        return customWeekRecurrence;
    }

    public void setCustomWeekRecurrence(CustomWeekRecurrenceDTO customWeekRecurrence) {
        this.customWeekRecurrence = customWeekRecurrence;
    }
}
