/*
 * Filled only through setters and has no getters of its own. startPage and endPage are Integer, so
 * they stay null unless set, while size defaults to 0 and targetingUsers to false.
 */
package com.norsabex.rest.entities.report;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

/**
 * One page of an acknowledgement report: the users of the page, how many there are in all, the
 * window of page numbers to offer and whether the users are the notification's target users.
 */
@JsonSerialize
public class NotificationReport {

    /**
     * The total over all pages, so it can be larger than the number of users on this page.
     */
    private int size;
    private List<UserReport> users;
    private Integer startPage;
    private Integer endPage;
    private boolean targetingUsers;

    public void setSize(int size) {
        this.size = size;
    }

    public void setUsers(List<UserReport> users) {
        this.users = users;
    }

    public void setStartPage(Integer startPage) {
        this.startPage = startPage;
    }

    public void setEndPage(Integer endPage) {
        this.endPage = endPage;
    }

    public void setTargetingUsers(boolean targetingUsers) {
        this.targetingUsers = targetingUsers;
    }
}
