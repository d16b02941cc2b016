// Stand-in for the Bamboo API type com.atlassian.bamboo.user.BambooUser: only the members the plugin calls.
package com.atlassian.bamboo.user;

public interface BambooUser {
    String getEmail();
}
