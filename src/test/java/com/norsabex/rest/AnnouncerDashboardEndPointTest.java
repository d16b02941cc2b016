package com.norsabex.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;
import host.HostTest;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static com.norsabex.rest.NotificationEndPointTest.create;
import static com.norsabex.rest.NotificationEndPointTest.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;

@Tag("jira")
@Tag("confluence")
class AnnouncerDashboardEndPointTest extends HostTest {

    static List<String> titles(JsonNode page) {
        List<String> titles = new ArrayList<>();
        page.forEach(n -> titles.add(n.get("title").asText()));
        return titles;
    }

    @Test
    @Tag("stash")
    void pagesTheListWithAudienceSizesAndValidationErrors() throws Exception {
        create(entry("Everyone", ""));
        create(entry("Developers", ",\"filterGroups\":\"true\",\"targetGroup\":\"developers\""));
        create(entry("Alpha", ",\"filterProjects\":true,\"targetProject\":[\"ALPHA\",\"BETA\"]"));
        NotificationService service = host.get(NotificationService.class);
        Notification stale = service.createNewNotification();
        stale.setTitle("Stale");
        stale.setActive(false);
        stale.setFilterGroups(true);
        stale.setGroupTarget("developers,ghosts");
        service.saveNotification(stale);

        String base = REST + "/dashboard/notifications/?limit=2&active=true&offset=";
        JsonNode first = json(call("GET", base + "0", "admin", null));
        assertEquals(List.of("Everyone", "Developers"), titles(first));
        assertEquals(5, first.get(0).get("totalUserCount").asInt());
        assertEquals(2, first.get(1).get("totalUserCount").asInt());
        assertEquals(List.of("Alpha"), titles(json(call("GET", base + "2", "admin", null))));
        assertEquals(List.of("Alpha"), titles(json(call("GET", base + "0&filterProject=BETA", "admin", null))));

        JsonNode inactive = json(call("GET", REST + "/dashboard/notifications/?limit=10&offset=0&active=false", "admin", null)).get(0);
        assertEquals("Stale", inactive.get("title").asText());
        assertEquals("ghosts", inactive.get("missedGroups").asText());

        assertEquals(400, call("GET", REST + "/dashboard/notifications/?limit=&offset=0&active=true", "admin", null).statusCode());
        assertEquals(400, call("GET", REST + "/dashboard/notifications/?limit=1&offset=0", "admin", null).statusCode());
        assertEquals(401, call("GET", base + "0", null, null).statusCode());
    }
}
