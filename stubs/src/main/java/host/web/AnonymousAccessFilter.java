// Stand-in host: the REST module's default access rule. A resource method runs for an anonymous
// caller only when it (or its class) allows anonymous access; otherwise the caller gets 401.
package host.web;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.List;

public final class AnonymousAccessFilter implements ContainerRequestFilter {
    private static final List<Class<? extends Annotation>> ANONYMOUS = List.of(AnonymousAllowed.class,
            com.atlassian.annotations.security.AnonymousSiteAccess.class, com.atlassian.plugins.rest.common.security.AnonymousSiteAccess.class);

    @Context
    private ResourceInfo resource;

    @Override
    public void filter(ContainerRequestContext request) {
        if (RequestContext.user() == null && resource.getResourceMethod() != null
                && !allowsAnonymous(resource.getResourceMethod()) && !allowsAnonymous(resource.getResourceClass())) {
            request.abortWith(Response.status(Response.Status.UNAUTHORIZED).entity("Authentication required").build());
        }
    }

    private static boolean allowsAnonymous(AnnotatedElement element) {
        return ANONYMOUS.stream().anyMatch(element::isAnnotationPresent);
    }
}
