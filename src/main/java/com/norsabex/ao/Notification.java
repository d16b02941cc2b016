/*
 * Declares the ActiveObjects entity for one notification as getter and setter pairs mapped to
 * columns. These cover its content, display format and type, targeting and filter flags,
 * scheduling and recurrence settings, anonymous counters and a CSV export flag. @Preload has
 * ActiveObjects load the columns up front when rows are fetched. The two many-to-many getters
 * reach the linked users through the Notif2User and Notif2Anon tables.
 */
package com.norsabex.ao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Transactional
@Preload
public interface Notification extends Entity {

    /**
     * Gets rich content notification contents
     *
     * @return {@link String} the rich text contents
     */
    @StringLength(value = StringLength.UNLIMITED)
    String getHtml();

    /**
     * Sets rich content notification contents
     *
     * @param html {@link String} the new notification contents
     */
    void setHtml(String html);


    /**
     * A separate column from HTML; the export reads getHtml() for its "contents" key and does not
     * read this one.
     */
    void setContents(String html);

    String getContents();

    String getTitle();

    void setTitle(String title);

    String getDescription();

    void setDescription(String description);

    /**
     * Stored as an int and matched during export against a Format's type to find the label that is
     * exported.
     */
    int getFormat();

    void setFormat(int format);

    /**
     * Free text; during export under the Jira plugin key, the value "banner" is sent as "dialog".
     */
    String getType();

    void setType(String type);

    Integer getDisplay();

    void setDisplay(Integer display);

    boolean getIsRequired();

    void setIsRequired(boolean isRequired);

    Boolean getShowButton();

    void setShowButton(Boolean showButton);

    boolean getAnonymous();

    void setAnonymous(boolean anonymous);

    void setFilterGroups(boolean filterGroups);

    boolean getFilterGroups();

    Integer getNumAnon();

    void setNumAnon(Integer numAnon);

    Long getTotalAnonDwell();

    void setTotalAnonDwell(Long totalAnonDwell);

    @StringLength(value = StringLength.UNLIMITED)
    String getGroupTarget();

    void setGroupTarget(String groupTarget);

    boolean getActive();

    void setActive(boolean active);


    /**
     * Follows the Notif2User link rows to the users; the per-link dwell time and accept date exist
     * only on NotificationToNotificationUser.
     */
    @ManyToMany(NotificationToNotificationUser.class)
    NotificationUser[] getNotificationUsers();

    /**
     * Same as above for anonymous users, through the Notif2Anon rows.
     */
    @ManyToMany(NotificationToAnonUser.class)
    AnonUser[] getAnonUsers();

    String getButtonText();

    void setButtonText(String buttonText);

    boolean getDelayButton();

    void setDelayButton(boolean delayButton);

    boolean getResetButton();

    void setResetButton(boolean resetButton);

    /**
     * The unlimited length is declared on the setter here, and likewise for target categories
     * below, while getHtml, getGroupTarget and getTargetUser declare it on the getter.
     */
    @StringLength(value = StringLength.UNLIMITED)
    void setTargetProject(String targetProject);

    String getTargetProject();

    void setFilterProject(boolean filterProject);

    boolean getFilterProject();

    @StringLength(value = StringLength.UNLIMITED)
    void setTargetCategories(String targetCategories);

    String getTargetCategories();

    void setFilterCategory(boolean filterCategory);

    boolean getFilterCategory();

    void setTargetProjectRole(String targetProjectRole);

    String getTargetProjectRole();

    void setFilterProjectRole(boolean filterProjectRole);

    boolean getFilterProjectRole();

    boolean getFilterUser();

    void setFilterUser(boolean filterUser);

    @StringLength(value = StringLength.UNLIMITED)
    String getTargetUser();

    void setTargetUser(String targetUser);

    Boolean getDateRestrict();

    void setDateRestrict(Boolean dateRestrict);

    Boolean getTempActive();

    void setTempActive(Boolean tempActive);

    Date getStartDate();

    void setStartDate(Date startDate);

    Date getEndDate();

    void setEndDate(Date endDate);

    String getWeeklyStartTime();

    void setWeeklyStartTime(String weeklyStartTime);

    String getWeeklyEndTime();

    void setWeeklyEndTime(String weeklyEndTime);

    Boolean getRecurringWeeklyType();

    void setRecurringWeeklyType(Boolean recurringWeeklyType);

    String getSelectedDays();

    void setSelectedDays(String selectedDays);

    Integer getBrowserOffset();

    void setBrowserOffset(Integer browserOffset);

    /** option to export csv **/
    void setActiveExportCsv(boolean activeExportCsv);

    /**
     * Written by saveNotificationExportStatus, which sets the flag and then saves the entity.
     */
    boolean getActiveExportCsv();

    //newUserOption
    boolean getNewUserOption();

    void setNewUserOption(boolean newUserOption);

    boolean getCustomRecurrenceOption();

    void setCustomRecurrenceOption(boolean customRecurrenceOption);

    boolean getRecurringTypeOption();

    void setRecurringTypeOption(boolean recurringTypeOption);

    boolean getRunningTypeOption();

    void setRunningTypeOption(boolean runningTypeOption);

    String getRecurringType();

    void setRecurringType(String recurringType);

    int getDayOfWeek();

    void setDayOfWeek(int dayOfWeek);

    int getDayOfMonth();

    void setDayOfMonth(int dayOfMonth);

    String getRunningType();

    void setRunningType(String runningType);

    int getRunningFreq();

    void setRunningFreq(int runningFreq);
}
