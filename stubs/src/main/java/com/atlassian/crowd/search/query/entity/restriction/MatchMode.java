// Stand-in for the Crowd API type com.atlassian.crowd.search.query.entity.restriction.MatchMode: the match modes the plugin's restrictions use.
package com.atlassian.crowd.search.query.entity.restriction;

public enum MatchMode {
    EXACTLY_MATCHING,
    CONTAINS
}
