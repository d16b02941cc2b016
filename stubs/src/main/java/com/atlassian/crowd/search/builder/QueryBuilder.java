// Stand-in for the Crowd API type com.atlassian.crowd.search.builder.QueryBuilder: only the members the plugin calls.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class QueryBuilder {
    private QueryBuilder() {
    }

    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entityDescriptor) {
        // The missing restriction is kept as null here, unlike Crowd, whose builder puts in its
        // null-restriction object, so a query built without with() returns null from
        // getSearchRestriction().
        return new PartialEntityQuery<>(returnType, entityDescriptor, null, 0);
    }

    public static final class PartialEntityQuery<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entityDescriptor;
        private final SearchRestriction restriction;
        private final int startIndex;

        private PartialEntityQuery(Class<T> returnType, EntityDescriptor entityDescriptor, SearchRestriction restriction, int startIndex) {
            this.returnType = returnType;
            this.entityDescriptor = entityDescriptor;
            this.restriction = restriction;
            this.startIndex = startIndex;
        }

        public PartialEntityQuery<T> with(SearchRestriction searchRestriction) {
            return new PartialEntityQuery<>(returnType, entityDescriptor, searchRestriction, startIndex);
        }

        public PartialEntityQuery<T> startingAt(int index) {
            return new PartialEntityQuery<>(returnType, entityDescriptor, restriction, index);
        }

        public EntityQuery<T> returningAtMost(int maxResults) {
            return new EntityQuery<>(returnType, entityDescriptor, restriction, startIndex, maxResults);
        }

        public PartialMembershipQuery<T> childrenOf(EntityDescriptor entityToMatch) {
            return new PartialMembershipQuery<>(returnType, entityDescriptor, entityToMatch, Collections.<String>emptyList(), startIndex);
        }
    }

    public static final class PartialMembershipQuery<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entityDescriptor;
        private final EntityDescriptor entityToMatch;
        private final List<String> names;
        private final int startIndex;

        private PartialMembershipQuery(Class<T> returnType, EntityDescriptor entityDescriptor, EntityDescriptor entityToMatch, List<String> names, int startIndex) {
            this.returnType = returnType;
            this.entityDescriptor = entityDescriptor;
            this.entityToMatch = entityToMatch;
            this.names = names;
            this.startIndex = startIndex;
        }

        public PartialMembershipQuery<T> withNames(String... entityNames) {
            return new PartialMembershipQuery<>(returnType, entityDescriptor, entityToMatch,
                    Collections.unmodifiableList(Arrays.asList(entityNames.clone())), startIndex);
        }

        public MembershipQuery<T> returningAtMost(int maxResults) {
            return new MembershipQuery<>(returnType, entityDescriptor, entityToMatch, names, startIndex, maxResults);
        }
    }
}
