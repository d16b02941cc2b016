// Stand-in for the Crowd API type com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction: restrictions joined by AND or OR.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

import java.util.List;

/**
 * Here a final class with a constructor; in Crowd, BooleanRestriction is an interface.
 */
public final class BooleanRestriction implements SearchRestriction {
    public enum BooleanLogic {
        AND,
        OR
    }

    private final BooleanLogic booleanLogic;
    private final List<SearchRestriction> restrictions;

    public BooleanRestriction(BooleanLogic booleanLogic, List<SearchRestriction> restrictions) {
        this.booleanLogic = booleanLogic;
        this.restrictions = restrictions;
    }

    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    public List<SearchRestriction> getRestrictions() {
        return restrictions;
    }
}
