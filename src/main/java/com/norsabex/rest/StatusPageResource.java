/*
 * Exposes status page configurations as JSON under the statuspage path. Listing turns every stored
 * config into a JSON object via buildJSONResponse and returns them as an array, and moving
 * reorders one config after another through StatusPageService before returning that same full
 * list.
 */
package com.norsabex.rest;

import com.atlassian.plugins.rest.common.security.AnonymousSiteAccess;
import com.norsabex.ao.statuspage.StatusPageConfig;
import com.norsabex.rest.entities.FieldEntityMoveBean;
import com.norsabex.services.statuspage.StatusPageService;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("statuspage")
@Consumes({ "application/json" })
@Produces({ "application/json"})
public class StatusPageResource {

    private final StatusPageService statusPageService;

    @Inject
    public StatusPageResource(final StatusPageService statusPageService)
    {
        this.statusPageService = statusPageService;
    }

    @Path("/list")
    @GET
    @Produces({"application/json"})
    public Response all() {
        StatusPageConfig[] configLists = statusPageService.getAllStatusPageConfigs();
        JSONArray configs = new JSONArray();

        // A config for which building the JSON throws JSONException is left out of the array, and
        // the rest are still returned.
        for (int i = 0; i< configLists.length; i++) {
            StatusPageConfig config = configLists[i];
            try {
                configs.put(buildJSONResponse(config));
            } catch (JSONException e) {}
        }
        return Response.ok(configs.toString()).build();
    }

    /**
     * Sample {
     *       "id": 1,
     *       "active": true,
     *       "title": "Main status",
     *       "description": "Main status page",
     *       "priority": 3232,
     *       "eol": null
     *     }
     */
    private JSONObject buildJSONResponse(final StatusPageConfig config) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", config.getID());
        json.put("active", config.getActive());
        json.put("title", config.getTitle());
        json.put("description", config.getDescription());
        // The config's weight is exposed to clients under the name "priority".
        json.put("priority", config.getWeight());
        json.put("eol", config.getEOL());

        return json;
    }

    @AnonymousSiteAccess
    @GET @Path("{id}")
    public Response getConfig(final @PathParam("id") String id) {
        return null;
    }

    @PUT @Path("{id}")
    public Response updateConfig(final @PathParam("id") String id, final StatusPageConfig config) {
        return null;
    }

    @POST
    public Response createConfig(final StatusPageConfig bean) {
        return null;
    }

    @DELETE @Path("{id}")
    public Response delete(final @PathParam("id") String id) {
        return null;
    }

    @POST
    @Path("/{id}/move")
    @Produces({"application/json"})
    public Response move(final @PathParam("id") String id, final FieldEntityMoveBean moveBean) {
        // The moved entry is placed after the item named in the request body; the response is the
        // complete list in its new order, not only the moved entry.
        statusPageService.move(id, moveBean.getAfterItem());
        return all();
    }
}
