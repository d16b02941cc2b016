// Stand-in for the Confluence API type com.atlassian.confluence.spaces.SpaceManager: only the members the plugin calls.
package com.atlassian.confluence.spaces;

import java.util.List;

public interface SpaceManager {
    List<Space> getAllSpaces(SpacesQuery query);

    Space getSpace(String key);
}
