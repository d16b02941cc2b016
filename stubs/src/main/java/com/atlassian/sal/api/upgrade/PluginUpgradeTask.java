// Stand-in for the SAL API type com.atlassian.sal.api.upgrade.PluginUpgradeTask: only the members the plugin calls.
package com.atlassian.sal.api.upgrade;

import com.atlassian.sal.api.message.Message;

import java.util.Collection;

public interface PluginUpgradeTask {
    int getBuildNumber();

    String getShortDescription();

    Collection<Message> doUpgrade() throws Exception;

    String getPluginKey();
}
