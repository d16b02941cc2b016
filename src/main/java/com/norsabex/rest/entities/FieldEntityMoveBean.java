/*
 * Jackson binds a move request into after and position; extra JSON properties are ignored.
 */
package com.norsabex.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize
@JsonIgnoreProperties(ignoreUnknown=true)
public class FieldEntityMoveBean {
    public String after;
    public String position;
    
    public FieldEntityMoveBean() {
        
    }
    
    /**
     * Keeps the text after the last slash, so "a/b/42" gives "42". A value with no slash comes
     * back whole, because lastIndexOf returns -1.
     */
    public String getAfterItem() {
        if (after == null) return null;
        return after.substring(after.lastIndexOf("/") + 1);
    }
    
    public String getAfter() {
        return after;
    }
    
    public String getPosition() {
        return position;
    }
}
