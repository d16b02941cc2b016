package com.norsabex.rest;

import com.norsabex.licensecounters.LicenseCounter;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONException;

/**
 * Lookup endpoints for the pickers, which have no web-sudo annotation. Each returns the
 * LicenseCounter result's toString() as the body, with no declared media type.
 */
@Path ("/picker")
public class PickerEndPoint
{
    private final LicenseCounter licenseCounter;

    @Inject
    public PickerEndPoint(LicenseCounter licenseCounter)
    {
        this.licenseCounter = licenseCounter;
    }

    // "query" and "exclude" are passed on exactly as read, and either is null when it is absent
    // from the request.
    @GET
    @Path ("/groups")
    public Response getGroupNames(@Context HttpServletRequest req) throws JSONException
    {
        String startString = req.getParameter("query");
        String excludedGroup = req.getParameter("exclude");
        return Response.ok(licenseCounter.getGroupsStartingWith(startString, excludedGroup).toString()).build();
    }

    @GET
    @Path ("/projects")
    public Response getProjectNames(@Context HttpServletRequest req) throws JSONException
    {
        String startString = req.getParameter("query");
        String excludedProject = req.getParameter("exclude");
        return Response.ok(licenseCounter.getProjectsStartingWith(startString, excludedProject).toString()).build();
    }

    @GET
    @Path ("/categories")
    public Response getProjectCategoryNames(@Context HttpServletRequest req) throws JSONException
    {
        String startString = req.getParameter("query");
        String excludedProject = req.getParameter("exclude");
        return Response.ok(licenseCounter.getCategoriesStartingWith(startString, excludedProject).toString()).build();
    }

    @GET
    @Path ("/projectRoles")
    public Response getProjectRoleNames(@Context HttpServletRequest req) throws JSONException
    {
        String startString = req.getParameter("query");
        String excludedProject = req.getParameter("exclude");
        return Response.ok(licenseCounter.getProjectRolesStartingWith(startString, excludedProject).toString()).build();
    }

}
