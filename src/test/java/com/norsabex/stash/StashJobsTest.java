package com.norsabex.stash;

import com.fasterxml.jackson.databind.JsonNode;
import host.Browser;
import host.HostTest;
import host.scheduler.HostCompatibilityPluginScheduler;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What Stash adds: the login handler, the project banner, the push hook, and its counter's answers. */
@Tag("stash")
class StashJobsTest extends HostTest {
    static final String APPROVAL = "/plugins/servlet/norsabex/approval/notifications";

    static int announce(String title, String type, String extra) throws Exception {
        HttpResponse<String> response = call("POST", REST + "/admin/notifications/", "admin", "[{\"title\":\"" + title
                + "\",\"contents\":\"Hi %USER_NAME%\",\"format\":\"0\",\"type\":\"" + type + "\",\"displayType\":\"1\",\"isActive\":\"true\"" + extra + "}]");
        assertEquals(200, response.statusCode(), response.body());
        return json(response).get(0).get("id").asInt();
    }

    static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElseThrow().replace(host.baseUrl(), "");
    }

    @Test
    void loginSendsTheUserToHisLoginAnnouncementAndThenWhereHeWasGoing() throws Exception {
        int id = announce("Terms", "login", ",\"filterUser\":true,\"targetUser\":[\"bob\"]");
        String login = "/login.jsp?os_destination=%2Fprojects%2FALPHA";
        Browser bob = new Browser(null);
        String approval = location(bob.post(login, "os_username", "bob", "os_password", "bob"));
        assertTrue(approval.startsWith(APPROVAL) && approval.endsWith("?type=login&redirectURL=/login.jsp%3Fos_destination%3D%252Fprojects%252FALPHA"), approval);
        String form = bob.get(approval).body();
        assertTrue(form.contains("Hi bob") && form.contains("value=\"/login.jsp?os_destination=%2Fprojects%2FALPHA\""), form);

        String check = Browser.refresh(bob.post(APPROVAL, "id", String.valueOf(id), "loadTime", String.valueOf(System.currentTimeMillis()),
                "type", "login", "mute", "acknowledged", "redirectURL", "/login.jsp?os_destination=%2Fprojects%2FALPHA"));
        String back = location(bob.get(check));
        assertEquals(login, back);
        assertEquals("/projects/ALPHA", location(bob.get(back)));
        assertEquals("/projects/ALPHA", location(new Browser(null).post(login, "os_username", "bob", "os_password", "bob")), "acknowledged");
        assertEquals("/projects/ALPHA", location(new Browser(null).post(login, "os_username", "alice", "os_password", "alice")), "not targeted");
    }

    @Test
    void activationJobKeepsTheGroupsAndUsersStashKnows() throws Exception {
        int group = announce("Group", "banner", ",\"filterGroups\":\"true\",\"targetGroup\":\"developers\"");
        int user = announce("User", "banner", ",\"filterUser\":true,\"targetUser\":[\"alice\"]");
        assertTrue(host.get(HostCompatibilityPluginScheduler.class).runNow("Temporal announcement activation job for id="));
        Map<Integer, JsonNode> listed = new HashMap<>();
        json(call("GET", REST + "/admin/notifications/", "admin", null)).forEach(n -> listed.put(n.get("id").asInt(), n));
        assertEquals("developers", listed.get(group).get("group_target").asText());
        assertEquals("[alice]", listed.get(user).get("target_user").asText());
    }
}
