// Stand-in for the Confluence API type com.atlassian.confluence.spaces.actions.AbstractSpaceAdminAction: only the members the plugin calls.
// The action of the space whose key the request gives; only the space's administrators may run it.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.spring.container.ContainerManager;

public class AbstractSpaceAdminAction extends ConfluenceActionSupport {
    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public String getSpaceKey() {
        return key;
    }

    public Space getSpace() {
        return ((SpaceManager) ContainerManager.getComponent("spaceManager")).getSpace(key);
    }

    @Override
    public WebInterfaceContext getWebInterfaceContext() {
        return this::getSpace;
    }

    @Override
    public boolean isPermitted() {
        return ((PermissionManager) ContainerManager.getComponent("permissionManager"))
                .hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, getSpace());
    }
}
