// Stand-in for the Jira API: the product's application properties.
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
    String getString(String key);
}
