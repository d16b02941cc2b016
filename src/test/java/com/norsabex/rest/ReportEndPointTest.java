/*
 * Checks the admin report REST endpoints: paging, the status and search filters, reports for
 * targeted users and groups, CSV export, and refusal of bad ids or statuses. Acknowledgements are
 * written straight through NotificationService via ReportPagesTest.ack with chosen dwell times, so
 * the expected averages and orders are fixed by the test. The status=all counts rely on the five
 * users the host data seeds.
 */
package com.norsabex.rest;

import com.fasterxml.jackson.databind.JsonNode;
import host.HostTest;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static com.norsabex.rest.NotificationEndPointTest.create;
import static com.norsabex.rest.NotificationEndPointTest.entry;
import static com.norsabex.rest.ReportPagesTest.ack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@Tag("jira")
@Tag("bitbucket")
@Tag("confluence")
class ReportEndPointTest extends HostTest {
    /**
     * startPage=1 and endPage=-1 are always sent. Any status other than 200 fails the test with
     * the body as the message, and the parsed JSON is returned otherwise.
     */
    static JsonNode page(int id, int page, String query) throws Exception {
        HttpResponse<String> response = call("GET", REST + "/admin/report/" + id + "/" + page + "?startPage=1&endPage=-1&" + query, "admin", null);
        assertEquals(200, response.statusCode(), response.body());
        return json(response);
    }

    @Test
    @Tag("stash")
    void csvExportDownloadsTheReport() throws Exception {
        int id = create(entry("Export me", ""));
        ack(id, "alice", 3000);
        // The short pause keeps the two acceptance times apart, so the newest-first order is
        // decided.
        Thread.sleep(5);
        ack(id, "bob", 5000);

        HttpResponse<String> csv = call("GET", REST + "/admin/report/" + id + "/export-csv", "admin", null);
        assertEquals("text/csv", csv.headers().firstValue("Content-Type").orElse(""));
        // The download name is announcer_report_, a run of digits, then .csv.
        assertTrue(csv.headers().firstValue("Content-Disposition").orElse("").matches("attachment; filename=announcer_report_\\d+\\.csv"));
        String[] lines = csv.body().split("\n");
        assertEquals("Activity report for Export me", lines[0]);
        // Summary line: 0 anonymous users averaging 0.00, then 2 real users averaging (3000 +
        // 5000) / 2 = 4000 ms, shown as 4.00.
        assertEquals("0,0.00,2,4.00", lines[3]);
        assertEquals("Username,Acknowledged on,Dwell time (ms)", lines[6]);
        // Rows run newest first, bob then alice, each with an acceptance time and the dwell in ms.
        assertTrue(lines[7].matches("bob,20[-0-9: .]+,5000") && lines[8].matches("alice,20[-0-9: .]+,3000"), csv.body());
        // 9 lines: six title and summary lines, the column header, and one row for each of the two
        // acknowledgements.
        assertEquals(9, lines.length);

        // A small export is served at once, so the export flag reads false. An unknown id gets 404
        // on both the download and the status path.
        assertEquals("false", json(call("GET", REST + "/admin/report/" + id + "/export-csv/status", "admin", null)).get("isExportCsv").asText());
        assertEquals(404, call("GET", REST + "/admin/report/9999/export-csv", "admin", null).statusCode());
        assertEquals(404, call("GET", REST + "/admin/report/9999/export-csv/status", "admin", null).statusCode());
    }

    @Test
    @Tag("stash")
    void reportPagesActiveUsersOrThoseWhoAcknowledged() throws Exception {
        int id = create(entry("Paged", ""));
        ack(id, "alice", 3000);

        JsonNode all = page(id, 1, "status=all&pageSize=2&searchTerm=");
        // status=all lists all five host users whether or not they acknowledged. With pageSize 2
        // that makes ceil(5 / 2) = 3 pages.
        assertEquals(5, all.get("size").asInt());
        assertEquals(3, all.get("endPage").asInt());
        // The user who acknowledged comes first with a dwell of 3000, then the others by name.
        // admin has a null acceptedDate, and page 2 holds bob and newbie.
        assertEquals("alice", all.get("users").get(0).get("username").asText());
        assertEquals("3000", all.get("users").get(0).get("dwellTime").asText());
        assertEquals("admin", all.get("users").get(1).get("username").asText());
        assertTrue(all.get("users").get(1).get("acceptedDate").isNull());
        assertEquals("[bob, newbie]", page(id, 2, "status=all&pageSize=2&searchTerm=").findValuesAsText("username").toString());
        // searchTerm narrows the list, and ali matches alice only.
        assertEquals(1, page(id, 1, "status=all&pageSize=2&searchTerm=ali").get("size").asInt());

        ack(id, "bob", 1000);
        JsonNode accepted = page(id, 1, "status=accepted&pageSize=10");
        assertEquals(2, accepted.get("size").asInt());
        assertEquals("bob", accepted.get("users").get(0).get("username").asText());
        // acceptedDate strings compare in time order, so bob's later acknowledgement sorts first.
        assertTrue(accepted.get("users").get(0).get("acceptedDate").asText().compareTo(accepted.get("users").get(1).get("acceptedDate").asText()) > 0);
        JsonNode searched = page(id, 2, "status=accepted&pageSize=1&searchTerm=example");
        // size counts every match (2), while the page holds only pageSize (1) rows.
        assertEquals(2, searched.get("size").asInt());
        assertEquals(1, searched.get("users").size());

        ReportPagesTest.ghostAck(id, "ghost");
        // The ghost's acknowledgement belongs to no directory user, so a search still finds only
        // the 2 real ones.
        assertEquals(2, page(id, 1, "status=accepted&pageSize=10&searchTerm=example").get("size").asInt(), "who left the directory matches no search");
    }

    @Test
    void targetedUsersAreReportedWhetherOrNotTheyAcknowledged() throws Exception {
        int id = create(entry("Targeted", ",\"filterUser\":true,\"targetUser\":[\"alice\",\"bob\"]"));
        ack(id, "bob", 2000);

        // With users targeted, status=accepted still lists every targeted user: bob, who
        // acknowledged, first, then alice with a null acceptedDate.
        JsonNode report = page(id, 1, "status=accepted&pageSize=10");
        assertTrue(report.get("targetingUsers").asBoolean());
        assertEquals(2, report.get("size").asInt());
        assertEquals("bob", report.get("users").get(0).get("username").asText());
        assertEquals("alice", report.get("users").get(1).get("username").asText());
        assertTrue(report.get("users").get(1).get("acceptedDate").isNull());
    }

    @Test
    void groupTargetedReportListsTheGroupsMembers() throws Exception {
        int id = create(entry("Grouped", ",\"filterGroups\":\"true\",\"targetGroup\":\"developers\""));
        // A group target limits status=all to the group's members, alice and bob, in name order.
        JsonNode all = page(id, 1, "status=all&pageSize=10&searchTerm=");
        assertEquals(2, all.get("size").asInt());
        assertEquals("[alice, bob]", all.findValuesAsText("username").toString());
        assertEquals("[alice]", page(id, 1, "status=all&pageSize=10&searchTerm=ali").findValuesAsText("username").toString());
    }

    @Test
    void unknownIdOrBadStatusIsRefused() throws Exception {
        int id = create(entry("Refused", ""));
        // An unknown status, an empty status and an unknown id all get 400, not 404.
        for (String query : new String[]{id + "/1?status=bogus", id + "/1?status=", "9999/1?status=all"}) {
            assertEquals(400, call("GET", REST + "/admin/report/" + query + "&startPage=1&endPage=-1&pageSize=2", "admin", null).statusCode(), query);
        }
    }
}
