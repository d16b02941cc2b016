// Stand-in for the Crowd API type com.atlassian.crowd.embedded.api.SearchRestriction: the node type of a search restriction tree (PropertyRestriction, BooleanRestriction).
package com.atlassian.crowd.embedded.api;

public interface SearchRestriction {
}
