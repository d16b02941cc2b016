// Stand-in Stash: the request manager; the raw request and response are those of the HTTP call the
// current thread serves.
package host.stash;

import com.atlassian.stash.request.RequestContext;
import com.atlassian.stash.request.RequestManager;

public class RequestManagerImpl implements RequestManager {
    @Override
    public RequestContext getRequestContext() {
        return new RequestContext() {
            @Override
            public Object getRawRequest() {
                return host.web.RequestContext.request();
            }

            @Override
            public Object getRawResponse() {
                return host.web.RequestContext.response();
            }
        };
    }
}
