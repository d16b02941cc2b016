/*
 * Reads the validtags key from a properties file in the application home when onStart runs,
 * normalises it into an array of lowercase names, and serves that array from getValidTags.
 * getValidTags returns null before onStart, when the file does not exist, or when the key is
 * absent.
 */
package com.norsabex.services;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.lifecycle.LifecycleAware;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the optional tag list from norsabex-announcer.properties in the application home
 * directory, once, when the application starts.
 */
public class ConfigurationServiceImpl implements ConfigurationService, LifecycleAware {
    private final ApplicationProperties applicationProperties;
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationServiceImpl.class);
    /**
     * getValidTags returns this array directly without copying, so every caller shares it.
     */
    private String[] tags = null;
    
    public ConfigurationServiceImpl(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }
    
    public String[] getValidTags() {
        return tags;
    }

    @Override
    public void onStart() {
        File configFile = new File(applicationProperties.getHomeDirectory(), "norsabex-announcer.properties");
        if (configFile.exists()) {
            InputStream inputStream = null;
            try {
                Properties properties = new Properties();
                inputStream = new FileInputStream(configFile);
                properties.load(inputStream);
                
                if (properties.containsKey("validtags")) {
                // Lowercases the value, strips every character except a-z and commas, then splits
                // on commas. For example "B, Strong" becomes "b,strong" and then ["b", "strong"].
                // String.split drops trailing empty strings, so "b," gives just ["b"].
                String validTags = properties.getProperty("validtags").toLowerCase();
                validTags = validTags.replaceAll("[^a-z,]", "");
                tags = validTags.split(",");
                } else {
                    tags = null;
                }
            } catch (FileNotFoundException fnfe) {
                // Logged at info level only; tags keeps whatever value it already had.
                logger.info("No configuration file available - Announcer is using default configuration");
            } catch (IOException ioException) {
                logger.error("Encountered error while reading Announcer's configuration file: " + ioException.getMessage());
            } finally {
                // The stream is closed whether or not loading succeeded, and a failure to close is
                // only logged.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        logger.error("Error encountered closing file " + e.getMessage());
                    }
                    inputStream = null;
                }
            }
        }
    }

    @Override
    public void onStop() {
    }
}
