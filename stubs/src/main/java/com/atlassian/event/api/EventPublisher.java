// Stand-in for the event API type com.atlassian.event.api.EventPublisher: only the members the plugin calls.
package com.atlassian.event.api;

public interface EventPublisher {
    void register(Object listener);

    void unregister(Object listener);
}
