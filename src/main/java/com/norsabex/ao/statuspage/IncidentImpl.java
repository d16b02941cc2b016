/*
 * Supplies getUpdates for Incident by finding every IncidentUpdate whose INCIDENT_ID equals this
 * incident's ID, sorted by UPDATE_DATE descending so the latest comes first.
 */
package com.norsabex.ao.statuspage;

import java.sql.SQLException;

import net.java.ao.Query;

public class IncidentImpl
{
    private Incident incident;

    public IncidentImpl(Incident incident)
    {
        this.incident = incident;
    }

    public IncidentUpdate[] getUpdates() throws SQLException
    {
        return incident.getEntityManager().find(IncidentUpdate.class, Query.select().where("INCIDENT_ID = ?", incident.getID()).order("UPDATE_DATE DESC"));
    }
}
