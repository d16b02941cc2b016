// Stand-in for the Crowd API type com.atlassian.crowd.search.EntityDescriptor: only the members the plugin calls.
package com.atlassian.crowd.search;

public enum EntityDescriptor {
    USER,
    GROUP;

    public static EntityDescriptor user() {
        return USER;
    }

    public static EntityDescriptor group() {
        return GROUP;
    }
}
