// Stand-in for the Confluence container API type com.atlassian.spring.container.ContainerManager: only the members the plugin calls.
package com.atlassian.spring.container;

public final class ContainerManager {
    private ContainerManager() {
    }

    public static Object getComponent(String name) {
        return host.Registry.get(name);
    }
}
