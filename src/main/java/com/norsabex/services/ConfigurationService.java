/*
 * Exposes the tag names read from the announcer properties file, or null.
 */
package com.norsabex.services;

public interface ConfigurationService {
    public String[] getValidTags();
}
