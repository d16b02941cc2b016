// Stand-in host: the REST module's default media type. A resource method that names no media type
// answers an object (not text) as JSON, whatever the caller accepts.
package host.web;

import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

public final class JsonByDefault implements ContainerResponseFilter {
    @Context
    private ResourceInfo resource;

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        Object entity = response.getEntity();
        if (entity != null && !(entity instanceof String) && resource.getResourceMethod() != null
                && !resource.getResourceMethod().isAnnotationPresent(Produces.class) && !resource.getResourceClass().isAnnotationPresent(Produces.class)) {
            response.getHeaders().putSingle("Content-Type", MediaType.APPLICATION_JSON);
        }
    }
}
