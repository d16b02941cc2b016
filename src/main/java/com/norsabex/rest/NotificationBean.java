/*
 * Carries one notification as JSON, with public annotated fields alongside getter and setter pairs
 * for most of them. One constructor fills it from the stored Notification model and another from a
 * NotificationCacheEntry. The cache path copies fewer fields and leaves startDate, dateRestrict,
 * runningTypeOption, the user arrays, groupTarget, html and format at their defaults. In both
 * paths contents is filled from the source's HTML, and fields that no constructor sets are filled
 * only through their setters.
 */
package com.norsabex.rest;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.norsabex.ao.AnonUser;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationUser;
import com.norsabex.cache.NotificationCacheEntry;

import java.util.Date;

@JsonSerialize
public class NotificationBean {

    /**
     * Leaves every reference field null and ID and format at 0; Jackson uses it when building a
     * bean from a request body and then fills fields from the JSON.
     */
    public NotificationBean() {
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Copies from the stored model; display, cssClass, delayButton, showButton, iconHtml, endDate,
     * filterGroups, text and isRequired are not read from it and stay unset.
     */
    public NotificationBean(Notification model) {
        this.title = model.getTitle();
        this.contents = model.getHtml();
        this.description = model.getDescription();
        this.buttonText = model.getButtonText();
        this.ID = model.getID();
        this.buttonText = model.getButtonText();
        this.resetButton = model.getResetButton();
        this.type = model.getType();
        this.filterProject = model.getFilterProject();
        this.targetProject = model.getTargetProject();
        this.tempActive = model.getTempActive();
        this.runningTypeOption = model.getRunningTypeOption();
        this.active = model.getActive();
        this.startDate = model.getStartDate();
        this.dateRestrict = model.getDateRestrict();
        this.notificationUsers = model.getNotificationUsers();
        this.groupTarget = model.getGroupTarget();
        this.anonUsers = model.getAnonUsers();
        // html and contents both hold the value of getHtml(), so the HTML reaches the JSON under
        // two names.
        this.html = model.getHtml();
        this.format = model.getFormat();
    }

    /**
     * Reads resetButton and tempActive straight from the entry's fields rather than through
     * getters. The entry carries no dates, users, groups, html or format here, so those stay null,
     * or 0 for format.
     */
    public NotificationBean(NotificationCacheEntry cacheEntry) {
        this.title = cacheEntry.getTitle();
        // Only contents receives the entry's HTML; html stays null on this path.
        this.contents = cacheEntry.getHtml();
        this.description = cacheEntry.getDescription();
        this.buttonText = cacheEntry.getButtonText();
        this.ID = cacheEntry.getID();
        this.buttonText = cacheEntry.getButtonText();
        this.resetButton = cacheEntry.resetButton;
        this.type = cacheEntry.getType();
        this.filterProject = cacheEntry.getFilterProject();
        this.targetProject = cacheEntry.getTargetProject();
        this.tempActive = cacheEntry.tempActive;
        this.active = cacheEntry.getActive();

    }

    @JsonSerialize
    public int ID;
    @JsonSerialize
    public String title;
    @JsonSerialize
    public String contents;
    @JsonSerialize
    public String description;
    @JsonSerialize
    public String buttonText;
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
    @JsonSerialize
    public Boolean resetButton;
    @JsonSerialize
    public String iconHtml;
    @JsonSerialize
    public Boolean filterProject;
    @JsonSerialize
    public Date startDate;
    @JsonSerialize
    public Date endDate;
    @JsonSerialize
    public Boolean active;
    @JsonSerialize
    public Boolean dateRestrict;
    @JsonSerialize
    public String targetProject;
    @JsonSerialize
    public Boolean tempActive;
    @JsonSerialize
    public Boolean runningTypeOption;
    /**
     * Holds the array exactly as the model returned it; only the model constructor fills it.
     */
    @JsonSerialize
    public NotificationUser[] notificationUsers;
    @JsonSerialize
    public String groupTarget;
    @JsonSerialize
    public AnonUser[] anonUsers;
    @JsonSerialize
    public Boolean filterGroups;
    @JsonSerialize
    public String html;

    public Boolean getFilterGroups()
    {
        return this.filterGroups;
    }

    public void setFilterGroups(Boolean filterGroups) { this.filterGroups = filterGroups; }

    public String getGroupTarget()
    {
        return this.groupTarget;
    }

    public void setGroupTarget(String groupTarget) {this.groupTarget = groupTarget;}

    public Boolean getRunningTypeOption()
    {
        return this.runningTypeOption;
    }

    public void setRunningTypeOption(Boolean runningTypeOption)
    {
        this.runningTypeOption = runningTypeOption;
    }


    /**
     * Returns the same startDate as getStartDate(); both names read one field.
     */
    public Date isStartDate()
    {
        return this.startDate;
    }

    public void setStartDate(Date startDate)
    {
        this.startDate = startDate;
    }

    /**
     * endDate is never set by either constructor, so it is null unless setEndDate is called.
     */
    public Date isEndDate()
    {
        return this.endDate;
    }

    public void setEndDate(Date endDate)
    {
        this.endDate = endDate;
    }

    public Boolean getActive()
    {
        return this.active;
    }

    public void setActive(Boolean active)
    {
        this.active = active;
    }

    public Boolean getDateRestrict()
    {
        return this.dateRestrict;
    }
    public void setDateRestrict(Boolean dateRestrict)
    {
        this.dateRestrict= dateRestrict;
    }

    /**
     * The Boolean wrapper can be null, which happens whenever a bean comes from the no-arg
     * constructor and tempActive was never set.
     */
    public Boolean isTempActive()
    {
        return this.tempActive;
    }

    public void setTempActive(Boolean tempActive) {
        this.tempActive = tempActive;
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

    public Boolean isDelayButton() {
        return delayButton;
    }

    public void setDelayButton(Boolean delayButton) {
        this.delayButton = delayButton;
    }

    public Boolean isShowButton() {
        return showButton;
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


    public Boolean isResetButton() {
        return resetButton;
    }

    public void setResetButton(Boolean resetButton) {
        this.resetButton = resetButton;
    }

    public NotificationUser[] getNotificationUsers() {
        return notificationUsers;
    }

    public void setNotificationUsers(NotificationUser[] notificationUsers) {
        this.notificationUsers = notificationUsers;
    }

    public Boolean isRunningTypeOption() {
        return runningTypeOption;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    /**
     * Another accessor for filterProject, returning the same value as getFilterProject().
     */
    public Boolean isFilterProject() {
        return filterProject;
    }

    public Boolean isActive() {
        return active;
    }

    public AnonUser[] getAnonUsers() {
        return anonUsers;
    }

    public void setAnonUsers(AnonUser[] anonUsers) {
        this.anonUsers = anonUsers;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    /**
     * Private but annotated, so it is serialized directly as well as through getFormat(); it stays
     * 0 unless the model constructor or setFormat fills it.
     */
    @JsonSerialize
    private int format;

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
     * Private and annotated, with no accessor in this class; it is serialized as whatever value it
     * holds, null by default.
     */
    @JsonSerialize
    private String text;

    public void setRequired(Boolean required) {
        isRequired = required;
    }

    public Boolean isRequired() {
        return isRequired;
    }

    /**
     * Package-private and set only through setRequired; neither constructor fills it, so it reads
     * null until then.
     */
    @JsonSerialize
    Boolean isRequired;

}
