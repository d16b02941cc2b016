// Stand-in for the Crowd API type com.atlassian.crowd.embedded.api.Query: what a built query asks for (EntityQuery or MembershipQuery), for the host to evaluate.
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.search.EntityDescriptor;

public interface Query<T> {
    Class<T> getReturnType();

    EntityDescriptor getEntityDescriptor();

    int getStartIndex();

    int getMaxResults();
}
