// Stand-in for the Crowd API type com.atlassian.crowd.search.query.entity.EntityQuery: a search for entities matching a restriction (null = all).
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;

public final class EntityQuery<T> implements Query<T> {
    public static final int ALL_RESULTS = -1;

    private final Class<T> returnType;
    private final EntityDescriptor entityDescriptor;
    private final SearchRestriction searchRestriction;
    private final int startIndex;
    private final int maxResults;

    /**
     * Nothing is checked here, unlike Crowd, which rejects a null restriction, a negative start
     * and a maximum neither ALL_RESULTS nor positive.
     */
    public EntityQuery(Class<T> returnType, EntityDescriptor entityDescriptor, SearchRestriction searchRestriction, int startIndex, int maxResults) {
        this.returnType = returnType;
        this.entityDescriptor = entityDescriptor;
        this.searchRestriction = searchRestriction;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    @Override
    public Class<T> getReturnType() {
        return returnType;
    }

    @Override
    public EntityDescriptor getEntityDescriptor() {
        return entityDescriptor;
    }

    public SearchRestriction getSearchRestriction() {
        return searchRestriction;
    }

    @Override
    public int getStartIndex() {
        return startIndex;
    }

    @Override
    public int getMaxResults() {
        return maxResults;
    }
}
