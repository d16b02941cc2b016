/*
 * A mutable bean for one report line, filled field by field through its setters. Every value is
 * held as text, so the dwell time is converted on the way in.
 */
package com.norsabex.rest.entities.report;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * One user's line of an acknowledgement report. The accepted date stays null for a user who never
 * acknowledged; the dwell time is kept as text, in milliseconds.
 */
@JsonSerialize
public class UserReport {

    private String username;
    private String displayName;
    private String email;
    private String acceptedDate;
    private String dwellTime;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAcceptedDate() {
        return acceptedDate;
    }

    public void setAcceptedDate(String acceptedDate) {
        this.acceptedDate = acceptedDate;
    }

    public String getDwellTime() {
        return dwellTime;
    }

    /**
     * Takes a Long but stores text: 1500 becomes "1500". A null becomes the string "null", because
     * the Object form of String.valueOf is used.
     */
    public void setDwellTime(Long dwellTime) {
        this.dwellTime = String.valueOf(dwellTime);
    }
}
