/*
 * Mutable holder for a single string, read back through getCurrentKey and replaceable through
 * setTargetObject.
 */
package com.norsabex.panels;

public class WrapperHelper {

    private String targetObject = null;

    public WrapperHelper(String targetObject) {
        this.targetObject = targetObject;
    }

    public String getCurrentKey() {
        return this.targetObject;
    }

    public void setTargetObject(String targetObject) {
        this.targetObject = targetObject;
    }
}
