/*
 * Pairs a frequency type string with a duration for a daily recurrence, exposed both as public
 * fields and through plain accessors.
 */
package com.norsabex.rest.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize
public class DailyRecurrenceDTO {

    @JsonSerialize
    public String frequencyType;
    /**
     * A primitive int, so an absent value reads as 0.
     */
    @JsonSerialize
    public int duration;

    public String getFrequencyType() {
        return frequencyType;
    }

    public void setFrequencyType(String frequencyType) {
        this.frequencyType = frequencyType;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
