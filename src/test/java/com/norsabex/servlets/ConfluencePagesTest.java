/*
 * Checks on the host that the announcement editor stores space and label targets and shows them
 * back with names, that preview and the report render without the product header, and that the
 * space tools tab admits only the right space admin while delegation is on. Delegation is a shared
 * setting, so the second test always turns it off again at the end.
 */
package com.norsabex.servlets;

import com.fasterxml.jackson.databind.JsonNode;
import com.norsabex.ao.NotificationService;
import host.Browser;
import host.HostTest;
import host.web.WebFragments;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static com.norsabex.servlets.AdminPagesTest.PAGES;
import static com.norsabex.servlets.AdminPagesTest.delegation;
import static com.norsabex.servlets.AdminPagesTest.field;
import static com.norsabex.servlets.AdminPagesTest.listed;
import static com.norsabex.servlets.AdminPagesTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Confluence's editor targets (spaces, team labels), its pages without the product header, and the space tools tab. */
@Tag("confluence")
class ConfluencePagesTest extends HostTest {
    static final String TAB = "/plugins/norsabex/space-announcements.action?key=";

    @Test
    void editorSavesSpaceAndLabelTargetsAndPagesShowNoHeader() throws Exception {
        Browser admin = new Browser("admin");
        save(admin, "-1", null, "title", "Spaces", "type", "banner", "format", "0", "contents", "x", "isActive", "true",
                "filterProject", "true", "targetProject", "Alpha (ALPHA),BETA", "filterCategory", "true", "targetCategory", "Internal");
        JsonNode stored = listed("Spaces");
        assertEquals("[ALPHA, BETA]", stored.get("target_project").asText());
        assertEquals("Internal", host.get(NotificationService.class).getThisNotification(stored.get("id").asInt()).getTargetCategories());
        String form = admin.get(PAGES + "edit?id=" + stored.get("id").asText()).body();
        // The keys are stored as ALPHA and BETA but come back in the form with their names, so the
        // bare BETA is shown as Beta (BETA).
        assertEquals("Alpha (ALPHA),Beta (BETA)", field(form, "targetProject"));

        // Format 1 renders ** as bold and fills %USER_NAME% with the viewer's name, so **Hi
        // %USER_NAME%** becomes <strong>Hi admin</strong>.
        String preview = admin.post(PAGES + "preview", "norsabexXsfrToken", field(form, "norsabexXsfr"), "type", "banner", "format", "1",
                "htmlContents", "**Hi %USER_NAME%**", "messageTitle", "T", "displayType", "3").body();
        assertTrue(preview.contains("<strong>Hi admin</strong>") && !preview.contains("iconfont"), preview);
        String report = call("GET", "/plugins/servlet/norsabex/report/notifications?id=" + stored.get("id").asText(), "admin", null).body();
        // No one has seen the new announcement yet, so the real-users count is 0.
        assertTrue(report.contains("class=\"real-users\">0<") && !report.contains("<h1>"), report);
    }

    @Test
    void spaceAdminsOpenTheSpaceToolsTabWhileDelegationIsOn() throws Exception {
        Map<String, Object> alpha = Map.of("projectKey", "ALPHA", "projectKeyEncoded", "ALPHA");
        Browser pam = new Browser("pam");
        // With delegation off, the space tools menu has no item, and the tab itself refuses.
        delegation("false");
        assertFalse(host.get(WebFragments.class).items(alpha).containsKey("system.space.tools/addons"));
        assertTrue(pam.get(TAB + "ALPHA").body().contains("You cannot manage"));
        // The finally block turns delegation off even if an assertion fails, so later tests start
        // from the same state.
        try {
            delegation("true");
            assertEquals(Map.of("Announcements", TAB + "ALPHA"), host.get(WebFragments.class).items(alpha).get("system.space.tools/addons"));
            assertTrue(pam.get(TAB + "ALPHA").body().contains("<h1>Announcements of Alpha (ALPHA)</h1>"));
            // An admin of one space is refused on another space, and another user is refused. The
            // tab answers only GET, so POST gives 405.
            assertEquals(403, pam.get(TAB + "BETA").statusCode());
            assertEquals(403, new Browser("bob").get(TAB + "ALPHA").statusCode());
            assertEquals(405, pam.post(TAB + "ALPHA").statusCode());
        } finally {
            delegation("false");
        }
    }
}
