/*
 * Answers the picker's name lookups for groups, projects, project categories and project roles.
 * Each GET reads the "query" and "exclude" request parameters, passes them unchanged to the
 * matching LicenseCounter search, and returns the JSON text it gets back with status 200.
 */
package com.norsabex.rest;

import com.norsabex.licensecounters.LicenseCounter;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

@Path ("/picker")
public class PickerEndPoint
{
    // The single source for all four lookups; this class adds no filtering of its own.
    private final LicenseCounter licenseCounter;

    @Inject
    public PickerEndPoint(LicenseCounter licenseCounter)
    {
        this.licenseCounter = licenseCounter;
    }

    @GET
    @Path ("/groups")
    public Response getGroupNames(@Context HttpServletRequest req) throws JSONException
    {
        // A missing parameter comes back null from the request and is handed on as null to the
        // search.
        String startString = req.getParameter("query");
        String excludedGroup = req.getParameter("exclude");
        return answer(licenseCounter.getGroupsStartingWith(startString, excludedGroup));
    }

    @GET
    @Path ("/projects")
    public Response getProjectNames(@Context HttpServletRequest req) throws JSONException
    {
        String startString = req.getParameter("query");
        String excludedProject = req.getParameter("exclude");
        return answer(licenseCounter.getProjectsStartingWith(startString, excludedProject));
    }

    @GET
    @Path ("/categories")
    public Response getProjectCategoryNames(@Context HttpServletRequest req) throws JSONException
    {
        String startString = req.getParameter("query");
        String excludedCategory = req.getParameter("exclude");
        return answer(licenseCounter.getCategoriesStartingWith(startString, excludedCategory));
    }

    @GET
    @Path ("/projectRoles")
    public Response getProjectRoleNames(@Context HttpServletRequest req) throws JSONException
    {
        String startString = req.getParameter("query");
        String excludedProjectRole = req.getParameter("exclude");
        return answer(licenseCounter.getProjectRolesStartingWith(startString, excludedProjectRole));
    }

    // A product that has no such list answers null: an empty answer, not a failure.
    private static Response answer(JSONObject found)
    {
        // Writes the JSON as text, so a null result becomes "{}" and the response status is still
        // 200.
        return Response.ok(found == null ? "{}" : found.toString()).build();
    }
}
