// Stand-in for the Bamboo API type com.atlassian.bamboo.user.BambooUserManager: only the members the plugin calls.
package com.atlassian.bamboo.user;

public interface BambooUserManager {
    BambooUser getBambooUser(String username);
}
