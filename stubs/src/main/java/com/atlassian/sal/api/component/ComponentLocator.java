// Stand-in for the SAL API type com.atlassian.sal.api.component.ComponentLocator: only the members the plugin calls; components come from the stand-in host.
package com.atlassian.sal.api.component;

public abstract class ComponentLocator {
    /**
     * componentId is ignored here, unlike SAL, which uses it in the lookup.
     */
    public static <T> T getComponent(Class<T> iface, String componentId) {
        return host.Registry.get(iface);
    }
}
