/*
 * Carries the editable settings of a notification, bound from JSON into public fields or set
 * through the setters. Most flags, such as isActive, anonymous, showButton and format, are held as
 * the raw text received and are not converted here. filterProjects and filterUser are primitive
 * booleans, so they default to false when absent. The target lists and the nested recurrence stay
 * null when the request omits them.
 */
package com.norsabex.rest.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

@JsonSerialize
public class NotificationUpsertDTO {

    /**
     * A String, unlike the int ID in NotificationDTO; this class does no parsing, so a null or
     * empty id is kept as given.
     */
    @JsonSerialize
    public String id;
    @JsonSerialize
    public String title;
    @JsonSerialize
    public String description;
    @JsonSerialize
    public String type;
    @JsonSerialize
    public String buttonText;
    @JsonSerialize
    public String displayType;
    /**
     * Held as text; this class does not convert it to a boolean, so any value the JSON supplies,
     * including null, is stored unchanged.
     */
    @JsonSerialize
    public String isActive;
    @JsonSerialize
    public String contents;
    @JsonSerialize
    public String delayButton;
    @JsonSerialize
    public String anonymous;
    @JsonSerialize
    public String showButton;
    /**
     * Stored as a String, while NotificationDTO keeps format as an int.
     */
    @JsonSerialize
    public String format;
    @JsonSerialize
    public String filterGroups;
    @JsonSerialize
    public String targetGroup;
    /**
     * Primitive, so a request that omits it leaves false. The list in targetProject is independent
     * and is not cleared when this is false.
     */
    @JsonSerialize
    public boolean filterProjects;
    /**
     * The setter stores and the getter returns the same list reference with no copy, so changes
     * made through one reference show in the other.
     */
    @JsonSerialize
    public List<String> targetProject;
    /**
     * Follows the same pattern as filterProjects: false by default and independent of targetUser.
     */
    @JsonSerialize
    public boolean filterUser;
    @JsonSerialize
    public List<String> targetUser;
    @JsonSerialize
    public RecurrenceDTO recurrence;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public String getIsActive() {
        return isActive;
    }

    public void setIsActive(String isActive) {
        this.isActive = isActive;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getDelayButton() {
        return delayButton;
    }

    public void setDelayButton(String delayButton) {
        this.delayButton = delayButton;
    }

    public String getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(String anonymous) {
        this.anonymous = anonymous;
    }

    public String getShowButton() {
        return showButton;
    }

    public void setShowButton(String showButton) {
        this.showButton = showButton;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFilterGroups() {
        return filterGroups;
    }

    public void setFilterGroups(String filterGroups) {
        this.filterGroups = filterGroups;
    }

    public String getTargetGroup() {
        return targetGroup;
    }

    public void setTargetGroup(String targetGroup) {
        this.targetGroup = targetGroup;
    }

    public boolean getFilterProjects() {
        return filterProjects;
    }

    public void setFilterProjects(boolean filterProjects) {
        this.filterProjects = filterProjects;
    }

    public List<String> getTargetProject() {
        return targetProject;
    }

    public void setTargetProject(List<String> targetProject) {
        this.targetProject = targetProject;
    }

    public RecurrenceDTO getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(RecurrenceDTO recurrence) {
        this.recurrence = recurrence;
    }

    public boolean getFilterUser() {
        return filterUser;
    }

    public void setFilterUser(boolean filterUser) {
        this.filterUser = filterUser;
    }

    public List<String> getTargetUser() {
        return targetUser;
    }

    public void setTargetUser(List<String> targetUser) {
        this.targetUser = targetUser;
    }
}
