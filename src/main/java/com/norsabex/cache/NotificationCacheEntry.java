/*
 * Holds one announcement's settings and converts them to and from a single delimited string.
 * toString writes 27 values in a fixed order joined by FIELD_DELIMITER, and the string constructor
 * reads them back by position, so both must change together. The first 16 values are required on
 * reading; later ones are read only if present, so strings with fewer values still load. Fields
 * are public and also exposed through getters and setters; the push hook reads the project filter
 * and title from here.
 */
package com.norsabex.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationCacheEntry{
    private static final Logger logger = LoggerFactory.getLogger(NotificationCacheEntry.class);
	/**
	 * split treats this as a regular expression, and it holds no regex metacharacters, so it
	 * matches literally.
	 */
	private static final String FIELD_DELIMITER = "NORSABEX::DELIMITED::NORSABEX";
	
	/**
	 * The constructors and toString read and write these public fields directly; each one also has
	 * a getter and setter below.
	 */
	public int ID;
	public String html;
	public String title;
	public String description;
	public int format;
	public String type;
	public boolean isRequired;
	public boolean isAnonymous;
	public boolean filterGroups;
	public int numAnon;
	public long totalAnonDwell;
	public String groupTarget;
	public boolean active;
	public boolean delayButton;
	public String buttonText;
	public boolean filterProject;
	public String targetProject;
	public boolean filterProjectRole;
	public String targetProjectRole;
	public int displayType;
	public boolean showButton;
	public boolean resetButton;
	public boolean filterProjectCategory;
	public String targetProjectCategories;
	public boolean isNewUser;
	public boolean tempActive;
	public boolean filterUser;
	public String targetUser;



	/**
	 * Defaults for a blank entry: ID and format are -1, isAnonymous and showButton are true,
	 * targetProjectCategories is empty, and everything else is false, zero or null.
	 */
	public NotificationCacheEntry()
	{
		ID = -1;
		html = null;
		title = null;
		description = null;
		format = -1;
		type = null;
		isRequired = false;
		isAnonymous = true;
		filterGroups = false;
		numAnon = 0;
		totalAnonDwell = 0;
		groupTarget = null;
		active = false;
		delayButton = false;
		buttonText = null;
		filterProject = false;
		targetProject = null;
		filterProjectRole = false;
		targetProjectRole = null;
		showButton = true;
		displayType = 0;
		resetButton = false;
		filterProjectCategory = false;
        targetProjectCategories ="";
        isNewUser = false;
        tempActive = false;
        filterUser = false;
        targetUser = null;
	}
	
	/**
	 * Parses a toString result. Fewer than 16 values throws ArrayIndexOutOfBoundsException, and a
	 * non-numeric ID, format, numAnon, totalAnonDwell or displayType throws NumberFormatException.
	 * Booleans use Boolean.parseBoolean, so anything other than true in any case reads as false.
	 */
	public NotificationCacheEntry(String serialized)
	{

		// Logs the whole raw string at debug level, including html and description.
		logger.debug(serialized);
		// String.split drops trailing empty strings. For example, an empty targetUser at the end
		// yields 26 values instead of 27, and the length checks below absorb that.
		String[] arr = serialized.split(FIELD_DELIMITER);
		this.ID = Integer.parseInt(arr[0]);
		this.html = arr[1];
		this.title = arr[2];
		this.description = arr[3];
		this.format = Integer.parseInt(arr[4]);
		this.type = arr[5];
		this.isRequired = Boolean.parseBoolean(arr[6]);
		this.isAnonymous = Boolean.parseBoolean(arr[7]);
		this.filterGroups = Boolean.parseBoolean(arr[8]);
		this.numAnon = Integer.parseInt(arr[9]);
		this.totalAnonDwell = Long.parseLong(arr[10]);
		this.groupTarget = arr[11];
		this.active = Boolean.parseBoolean(arr[12]);
		this.buttonText = arr[13];
		this.delayButton = Boolean.parseBoolean(arr[14]);
		this.filterProject = Boolean.parseBoolean(arr[15]);
		
		// toString writes a null buttonText as the text null, and this turns it back into null.
		// Other null Strings, such as groupTarget or targetUser, come back as the text null.
		if ( buttonText.equalsIgnoreCase("null") ){
			buttonText = null;
		}
		// Values 16 to 26 are optional. An absent value leaves the Java default (false, 0 or
		// null), not the no-arg constructor's value, so showButton becomes false and
		// targetProjectCategories null.
		if( arr.length > 16 ){
			this.targetProject = arr[16];
		}
		
		if( arr.length > 17 ){
			this.filterProjectRole = Boolean.parseBoolean(arr[17]);
		}

		if( arr.length > 18 ){
			this.targetProjectRole = arr[18];
		}
		
		if( arr.length > 19 ){
			this.showButton = Boolean.parseBoolean(arr[19]);
		}
		if( arr.length > 20 ){
			this.displayType = Integer.parseInt(arr[20]);
		}
		if( arr.length > 21 ){
			this.resetButton = Boolean.parseBoolean(arr[21]);
		}
		if( arr.length > 22 ){
			this.filterProjectCategory = Boolean.parseBoolean(arr[22]);
		}
		if( arr.length > 23 ){
			this.targetProjectCategories = arr[23];
		}
        if( arr.length > 24 ){
            this.isNewUser = Boolean.parseBoolean(arr[24]);
        }
        if( arr.length > 25 ){
            this.filterUser = Boolean.parseBoolean(arr[25]);
        }
        if( arr.length > 26 ){
            this.targetUser = arr[26];
        }
	}

	
	/**
	 * Writes the 27 values in the order the string constructor reads them, with a delimiter
	 * between each and none at the end; StringBuffer prints null as the text null. tempActive is
	 * not written, so after a round trip it is always false.
	 */
	@Override
	public String toString(){
		
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(ID);
		stringBuffer.append(FIELD_DELIMITER);
		
		stringBuffer.append(html);
		stringBuffer.append(FIELD_DELIMITER);
		
		stringBuffer.append(title);
		stringBuffer.append(FIELD_DELIMITER);
		
		stringBuffer.append(description);
		stringBuffer.append(FIELD_DELIMITER);
		
		stringBuffer.append(format);
		stringBuffer.append(FIELD_DELIMITER);
		
		stringBuffer.append(type);
		stringBuffer.append(FIELD_DELIMITER);
		
		stringBuffer.append(isRequired);
		stringBuffer.append(FIELD_DELIMITER);
	
		stringBuffer.append(isAnonymous);
		stringBuffer.append(FIELD_DELIMITER);
	
		stringBuffer.append(filterGroups);
		stringBuffer.append(FIELD_DELIMITER);
		
		stringBuffer.append(numAnon);
		stringBuffer.append(FIELD_DELIMITER);
		
		stringBuffer.append(totalAnonDwell);
		stringBuffer.append(FIELD_DELIMITER);
		
		stringBuffer.append(groupTarget);
		stringBuffer.append(FIELD_DELIMITER);
		
		stringBuffer.append(active);
		stringBuffer.append(FIELD_DELIMITER);
		
		// buttonText comes before delayButton here and at positions 13 and 14 in the parser, so
		// keep the two in step.
		stringBuffer.append(buttonText);
		stringBuffer.append(FIELD_DELIMITER);
		
		stringBuffer.append(delayButton);
		stringBuffer.append(FIELD_DELIMITER);
		
		stringBuffer.append(filterProject);
		stringBuffer.append(FIELD_DELIMITER);
		
		stringBuffer.append(targetProject);
		stringBuffer.append(FIELD_DELIMITER);
		
		stringBuffer.append(filterProjectRole);
		stringBuffer.append(FIELD_DELIMITER);
		
		stringBuffer.append(targetProjectRole);
		stringBuffer.append(FIELD_DELIMITER);
		
		stringBuffer.append(showButton);
		stringBuffer.append(FIELD_DELIMITER);
		
		stringBuffer.append(displayType);
		
		stringBuffer.append(FIELD_DELIMITER);
		stringBuffer.append(resetButton);
		
		stringBuffer.append(FIELD_DELIMITER);
		stringBuffer.append(filterProjectCategory);
		
        stringBuffer.append(FIELD_DELIMITER);
        stringBuffer.append(targetProjectCategories);
        
        stringBuffer.append(FIELD_DELIMITER);
        stringBuffer.append(isNewUser);
        
        stringBuffer.append(FIELD_DELIMITER);
        stringBuffer.append(filterUser);
        
        stringBuffer.append(FIELD_DELIMITER);
        stringBuffer.append(targetUser);

		return stringBuffer.toString();				
	}

	
	
	public int getID() {
		return ID;
	}

	public void setID(int ID) {
		this.ID = ID;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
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

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean getIsRequired() {
		return isRequired;
	}

	public void setIsRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}

	public boolean getAnonymous() {
		return isAnonymous;
	}

	public void setAnonymous(boolean isAnonymous) {
		this.isAnonymous = isAnonymous;
	}

	public void setFilterGroups(boolean filterGroups){
		this.filterGroups = filterGroups;
	}
	
	public boolean getFilterGroups(){
		return this.filterGroups;
	}
	

	
	/**
	 * Boxes the int field into an Integer. setNumAnon unboxes its argument, so passing null throws
	 * NullPointerException.
	 */
	public Integer getNumAnon() {
		return numAnon;
	}

	public void setNumAnon(Integer numAnon) {
		this.numAnon = numAnon;
	}

	public Long getTotalAnonDwell() {
		return totalAnonDwell;
	}

	/**
	 * Unboxes like setNumAnon, so a null argument throws NullPointerException.
	 */
	public void setTotalAnonDwell(Long totalAnonDwell) {
		this.totalAnonDwell = totalAnonDwell;
	}

	public String getGroupTarget() {
		return groupTarget;
	}

	public void setGroupTarget(String groupTarget) {
		this.groupTarget = groupTarget;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}


	
	/**
	 * Also hides the text null in any case when it was set directly or through setButtonText, so
	 * callers get null for both.
	 */
	public String getButtonText() {
		
		if ( this.buttonText != null ){
			if ( this.buttonText.equalsIgnoreCase("null") ){
				return null;
			}
		}
		return buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	
	
	public boolean getDelayButton() {
		return delayButton;
	}

	public void setDelayButton(boolean delayButton) {
		this.delayButton = delayButton;
	}
	

	
	/**
	 * The push hook searches this text for the repository's project key wrapped in colons. Keys
	 * stored wrapped the same way, as in :AB::CD:, therefore match as whole keys.
	 */
	public void setTargetProject(String targetProject)
	{
		this.targetProject = targetProject;
	}
	
	public String getTargetProject()
	{
		return this.targetProject;
	}
	
	public void setFilterProject(boolean filterProject)
	{
		this.filterProject = filterProject;
	}
	
	/**
	 * When true, the push hook shows the entry only for projects found in targetProject; when
	 * false, it shows it for every project.
	 */
	public boolean getFilterProject()
	{
		return this.filterProject;
	}

	public boolean isShowButton() {
		return showButton;
	}

	public void setShowButton(boolean showButton) {
		this.showButton = showButton;
	}

	public int getDisplayType() {
		return displayType;
	}

	public void setDisplayType(int displayType) {
		this.displayType = displayType;
	}

	public boolean isResetButton() {
		return resetButton;
	}

	public void setResetButton(boolean resetButton) {
		this.resetButton = resetButton;
	}

	public boolean getFilterProjectCategory() {
		return filterProjectCategory;
	}

	public void setFilterProjectCategory(boolean filterProjectCategory) {
		this.filterProjectCategory = filterProjectCategory;
	}

	public String getTargetProjectCategories() {
		return targetProjectCategories;
	}

	public void setTargetProjectCategories(String targetProjectCategories) {
		this.targetProjectCategories = targetProjectCategories;
	}

	public boolean getFilterProjectRole() {
		return filterProjectRole;
	}

	public void setFilterProjectRole(boolean filterProjectRole) {
		this.filterProjectRole = filterProjectRole;
	}

	public String getTargetProjectRole() {
		return targetProjectRole;
	}

	public void setTargetProjectRole(String targetProjectRole) {
		this.targetProjectRole = targetProjectRole;
	}
    
    public boolean isNewUser()
    {
        return isNewUser;
    }
    
    public void setNewUser(boolean isNewUser)
    {
        this.isNewUser = isNewUser;
    }
    
    public boolean getFilterUser()
    {
        return filterUser;
    }
    
    public void setFilterUser(boolean filterUser)
    {
        this.filterUser = filterUser;
    }
    
    public String getTargetUser()
    {
        return targetUser;
    }
    
    public void setTargetUser(String targetUser)
    {
        this.targetUser = targetUser;
    }

}
