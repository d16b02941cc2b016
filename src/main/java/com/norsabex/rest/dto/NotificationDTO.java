/*
 * Builds a JSON view of a Notification. The constructor copies most values from the Notification
 * and turns its user arrays into counts, and the setters let callers fill the remaining fields
 * afterwards. Fields are public and annotated for Jackson, so serialization sees them whether or
 * not a getter exists. The Boolean fields are wrappers and may be null, while the int fields start
 * at 0. Fields the constructor leaves out stay at these defaults until set: format, text,
 * isRequired, totalUserCount, display, cssClass, iconHtml, endDate, invalid, filterGroups, the
 * missed-target strings, and every button flag except resetButton.
 */
package com.norsabex.rest.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.norsabex.AnnouncerHelper;
import com.norsabex.ao.Notification;

import java.util.Date;

@JsonSerialize
public class NotificationDTO {
    /**
     * Count of anonymous users, set by the constructor from the length of the Notification's
     * anonymous-user array, or 0 when that array is null.
     */
    @JsonSerialize
    public int anonUserCount;
    @JsonSerialize
    public Boolean anonymous;
    @JsonSerialize
    public Boolean filterGroups;
    @JsonSerialize
    public int format;
    /**
     * Filled by the constructor with the same HTML string as contents, so the two start identical
     * and can diverge only through setHtml or setContents.
     */
    @JsonSerialize
    public String html;
    @JsonSerialize
    public String text;
    /**
     * Never assigned by the constructor; written only through setRequired.
     */
    @JsonSerialize
    public Boolean isRequired;
    @JsonSerialize
    public String groupTarget;
    /**
     * Number of users recorded against the Notification, taken from the length of its
     * notification-user array, or 0 when that array is null.
     */
    @JsonSerialize
    public int ackedUserCount;
    /**
     * The constructor never sets this, so it stays 0 unless setTotalUserCount is called.
     */
    @JsonSerialize
    public int totalUserCount;
    @JsonSerialize
    public Boolean runningTypeOption;
    /**
     * Receives the Notification title after AnnouncerHelper.escapeEcmaScript, whereas encodedTitle
     * receives the same title unchanged.
     */
    @JsonSerialize
    public String title;
    @JsonSerialize
    public String encodedTitle;
    @JsonSerialize
    public String contents;
    @JsonSerialize
    public String description;
    @JsonSerialize
    public String buttonText;
    /**
     * Numeric ID copied from the Notification, unlike the String id used in NotificationUpsertDTO.
     */
    @JsonSerialize
    public int ID;
    @JsonSerialize
    public String type;
    @JsonSerialize
    public String display;
    @JsonSerialize
    public String cssClass;
    @JsonSerialize
    public Boolean delayButton;
    @JsonSerialize
    public Boolean showButton;
    /**
     * resetButton is the only button flag the constructor copies; delayButton and showButton stay
     * null until their setters run.
     */
    @JsonSerialize
    public Boolean resetButton;
    @JsonSerialize
    public String iconHtml;
    @JsonSerialize
    public Boolean filterProject;
    @JsonSerialize
    public String targetProject;
    /**
     * Copied in the constructor but has only a setter; serialized output relies on the public
     * field.
     */
    @JsonSerialize
    public Boolean tempActive;
    @JsonSerialize
    public Date startDate;
    /**
     * Not assigned by the constructor, so it is null until setEndDate is called, while startDate
     * comes from the Notification.
     */
    @JsonSerialize
    public Date endDate;
    @JsonSerialize
    public Boolean active;
    @JsonSerialize
    public Boolean invalid;
    /**
     * These four strings are set only through their setters and are null after construction.
     */
    @JsonSerialize
    public String missedGroups;
    @JsonSerialize
    public String missedProjects;
    @JsonSerialize
    public String missedProjectCategories;
    @JsonSerialize
    public String missedProjectRoles;
    @JsonSerialize
    public Boolean dateRestrict;

    public Boolean getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(Boolean anonymous) {
        this.anonymous = anonymous;
    }

    public String getGroupTarget() {
        return groupTarget;
    }

    public void setGroupTarget(String groupTarget) {
        this.groupTarget = groupTarget;
    }

    public Boolean getFilterGroups() {
        return filterGroups;
    }

    public void setFilterGroups(Boolean filterGroups) {
        this.filterGroups = filterGroups;
    }

    public Boolean getRunningTypeOption() {
        return runningTypeOption;
    }

    public void setRunningTypeOption(Boolean runningTypeOption) {
        this.runningTypeOption = runningTypeOption;
    }

    /**
     * startDate is also filled by the constructor, so calling this afterwards replaces the copied
     * value.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean getDateRestrict() {
        return dateRestrict;
    }

    public void setDateRestrict(Boolean dateRestrict) {
        this.dateRestrict = dateRestrict;
    }

    public void setTempActive(Boolean tempActive) {
        this.tempActive = tempActive;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getInvalid() {
        return invalid;
    }

    public void setInvalid(Boolean invalid) {
        this.invalid = invalid;
    }

    public String getMissedGroups() {
        return missedGroups;
    }

    public void setMissedGroups(String missedGroups) {
        this.missedGroups = missedGroups;
    }

    public String getMissedProjects() {
        return missedProjects;
    }

    public void setMissedProjects(String missedProjects) {
        this.missedProjects = missedProjects;
    }

    public String getMissedProjectCategories() {
        return missedProjectCategories;
    }

    public void setMissedProjectCategories(String missedProjectCategories) {
        this.missedProjectCategories = missedProjectCategories;
    }

    public String getMissedProjectRoles() {
        return missedProjectRoles;
    }

    public void setMissedProjectRoles(String missedProjectRoles) {
        this.missedProjectRoles = missedProjectRoles;
    }

    /**
     * Copies fields from the Notification in one pass. Each user array is null-checked before its
     * length is read, so a missing array yields a count of 0 rather than a NullPointerException.
     * Example: three acknowledged users and a null anonymous array give ackedUserCount 3 and
     * anonUserCount 0.
     */
    public NotificationDTO(Notification notification) {
        // The escaped title goes to title and the raw one to encodedTitle, so a caller that needs
        // the unchanged text reads encodedTitle.
        this.title = AnnouncerHelper.escapeEcmaScript(notification.getTitle());
        this.encodedTitle = notification.getTitle();
        this.contents = notification.getHtml();
        this.description = notification.getDescription();
        this.buttonText = notification.getButtonText();
        this.ID = notification.getID();
        this.buttonText = notification.getButtonText();
        this.resetButton = notification.getResetButton();
        this.type = notification.getType();
        this.filterProject = notification.getFilterProject();
        this.targetProject = notification.getTargetProject();
        this.tempActive = notification.getTempActive();
        this.runningTypeOption = notification.getRunningTypeOption();
        // If the Notification returns null for any of these Boolean getters, the wrapper field
        // keeps that null rather than becoming false.
        this.active = notification.getActive();
        this.anonymous = notification.getAnonymous();
        this.startDate = notification.getStartDate();
        this.dateRestrict = notification.getDateRestrict();
        this.ackedUserCount = notification.getNotificationUsers()!=null?notification.getNotificationUsers().length:0;
        this.groupTarget = notification.getGroupTarget();
        this.anonUserCount = notification.getAnonUsers()!=null?notification.getAnonUsers().length:0;
        this.html = notification.getHtml();
    }

    public Boolean getFilterProject() {
        return filterProject;
    }

    public void setFilterProject(Boolean filterProject) {
        this.filterProject = filterProject;
    }

    public String getTargetProject() {
        return targetProject;
    }

    public void setTargetProject(String targetProject) {
        this.targetProject = targetProject;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public Boolean getDelayButton() {
        return delayButton;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getCssClass() {
        return cssClass;
    }

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

    public void setDelayButton(Boolean delayButton) {
        this.delayButton = delayButton;
    }

    public void setShowButton(Boolean showButton) {
        this.showButton = showButton;
    }

    public String getIconHtml() {
        return iconHtml;
    }

    public void setIconHtml(String iconHtml) {
        this.iconHtml = iconHtml;
    }

    public void setResetButton(Boolean resetButton) {
        this.resetButton = resetButton;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getAnonUserCount() {
        return anonUserCount;
    }

    public void setAnonUserCount(int anonUserCount) {
        this.anonUserCount = anonUserCount;
    }

    public int getAckedUserCount() {
        return ackedUserCount;
    }

    public void setAckedUserCount(int ackedUserCount) {
        this.ackedUserCount = ackedUserCount;
    }

    public int getTotalUserCount() {
        return totalUserCount;
    }

    public void setTotalUserCount(int totalUserCount) {
        this.totalUserCount = totalUserCount;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public int getFormat() {
        return format;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getHtml() {
        return html;
    }

    /**
     * Named setRequired rather than setIsRequired, and no matching getter exists.
     */
    public void setRequired(Boolean isRequired) {
        this.isRequired = isRequired;
    }

    public String getEncodedTitle() {
        return encodedTitle;
    }

    public void setEncodedTitle(String encodedTitle) {
        this.encodedTitle = encodedTitle;
    }
}
