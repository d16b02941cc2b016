// Stand-in for the Crowd API type com.atlassian.crowd.search.builder.Restriction: only the members the plugin calls.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;

public final class Restriction {
    private Restriction() {
    }

    public static <V> RestrictionWithProperty<V> on(Property<V> property) {
        return new RestrictionWithProperty<>(property);
    }

    public static final class RestrictionWithProperty<V> {
        private final Property<V> property;

        private RestrictionWithProperty(Property<V> property) {
            this.property = property;
        }

        public PropertyRestriction<V> exactlyMatching(V value) {
            return new PropertyRestriction<>(property, MatchMode.EXACTLY_MATCHING, value);
        }

        public PropertyRestriction<V> containing(V value) {
            return new PropertyRestriction<>(property, MatchMode.CONTAINS, value);
        }
    }
}
