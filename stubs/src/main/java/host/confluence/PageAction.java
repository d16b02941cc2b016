// Stand-in Confluence: the action behind a page of the host, in the space whose page it is (none:
// a page outside any space), as the page's web panels find it in their context.
package host.confluence;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.spaces.Space;

public final class PageAction extends ConfluenceActionSupport {
    private final Space space;

    public PageAction(Space space) {
        this.space = space;
    }

    @Override
    public WebInterfaceContext getWebInterfaceContext() {
        return () -> space;
    }
}
