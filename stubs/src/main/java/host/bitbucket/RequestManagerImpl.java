// Stand-in Bitbucket: the request manager; the raw request and response of the HTTP call the
// current thread serves (none for a job).
package host.bitbucket;

import com.atlassian.bitbucket.request.RequestContext;
import com.atlassian.bitbucket.request.RequestManager;

public class RequestManagerImpl implements RequestManager {
    @Override
    public RequestContext getRequestContext() {
        if (host.web.RequestContext.request() == null) {
            return null;
        }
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
