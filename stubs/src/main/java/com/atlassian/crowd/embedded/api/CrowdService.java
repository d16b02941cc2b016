// Stand-in for the Crowd API type com.atlassian.crowd.embedded.api.CrowdService: only the members the plugin calls.
package com.atlassian.crowd.embedded.api;

public interface CrowdService {
    User getUser(String name);

    <T> Iterable<T> search(Query<T> query);
}
