// Stand-in host: the web resource assembler, SAL's and Confluence's HttpContext. The web resource
// contexts a page requires are kept in the request (the stand-in pages serve no scripts or styles).
package host.web;

import com.atlassian.sal.api.web.context.HttpContext;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.util.LinkedHashSet;
import java.util.Set;

public class HostWebResources implements PageBuilderService, WebResourceAssembler, RequiredResources, HttpContext,
        com.atlassian.confluence.web.context.HttpContext {
    static final String REQUIRED = "host.requiredResourceContexts";

    @Override
    public WebResourceAssembler assembler() {
        return this;
    }

    @Override
    public RequiredResources resources() {
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void requireContext(String context) {
        // With no request bound to the thread, the context is silently dropped. The real assembler
        // instead queues the context's resources for the page it builds.
        HttpServletRequest request = RequestContext.request();
        if (request != null) {
            Set<String> required = (Set<String>) request.getAttribute(REQUIRED);
            if (required == null) {
                request.setAttribute(REQUIRED, required = new LinkedHashSet<>());
            }
            required.add(context);
        }
    }

    @Override
    public HttpServletRequest getRequest() {
        return RequestContext.request();
    }

    @Override
    public HttpServletResponse getResponse() {
        return RequestContext.response();
    }
}
