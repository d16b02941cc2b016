// Stand-in for the Crowd API type com.atlassian.crowd.search.builder.Combine: only the members the plugin calls.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;

import java.util.Arrays;
import java.util.Collections;

public final class Combine {
    private Combine() {
    }

    public static BooleanRestriction allOf(SearchRestriction... restrictions) {
        return new BooleanRestriction(BooleanRestriction.BooleanLogic.AND, Collections.unmodifiableList(Arrays.asList(restrictions.clone())));
    }

    public static BooleanRestriction anyOf(SearchRestriction... restrictions) {
        return new BooleanRestriction(BooleanRestriction.BooleanLogic.OR, Collections.unmodifiableList(Arrays.asList(restrictions.clone())));
    }
}
