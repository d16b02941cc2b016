// Stand-in for the Crowd API type com.atlassian.crowd.search.query.membership.MembershipQuery: a search for the members (entity descriptor) of the named entities (e.g. groups).
package com.atlassian.crowd.search.query.membership;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.search.EntityDescriptor;

import java.util.List;

public final class MembershipQuery<T> implements Query<T> {
    private final Class<T> returnType;
    private final EntityDescriptor entityDescriptor;
    private final EntityDescriptor entityToMatch;
    private final List<String> entityNamesToMatch;
    private final int startIndex;
    private final int maxResults;

    /**
     * Nothing is checked here, unlike Crowd, which rejects a negative start index and a maximum
     * neither ALL_RESULTS nor positive.
     */
    public MembershipQuery(Class<T> returnType, EntityDescriptor entityDescriptor, EntityDescriptor entityToMatch,
                           List<String> entityNamesToMatch, int startIndex, int maxResults) {
        this.returnType = returnType;
        this.entityDescriptor = entityDescriptor;
        this.entityToMatch = entityToMatch;
        this.entityNamesToMatch = entityNamesToMatch;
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

    public EntityDescriptor getEntityToMatch() {
        return entityToMatch;
    }

    public List<String> getEntityNamesToMatch() {
        return entityNamesToMatch;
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
