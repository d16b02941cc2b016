// Stand-in for the Confluence API type com.atlassian.confluence.labels.LabelManager: only the members the plugin calls.
package com.atlassian.confluence.labels;

import java.util.List;

public interface LabelManager {
    List<Label> getLabelsByDetail(String labelName, String namespace, String spaceKey, String owner);

    List<Label> getTeamLabels();
}
