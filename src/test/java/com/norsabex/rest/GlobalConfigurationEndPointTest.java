package com.norsabex.rest;

import com.norsabex.services.GlobalConfigurationService;
import host.HostTest;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

@Tag("jira")
@Tag("confluence")
class GlobalConfigurationEndPointTest extends HostTest {

    @Test
    @Tag("stash")
    void eachSettingIsStoredByItsPostAndReportedByItsGet() throws Exception {
        for (String setting : new String[]{"project", "ignore-useragent", "dialog-height", "html-whitelist-tags"}) {
            assertEquals("false", json(call("GET", REST + "/global-config/" + setting, "admin", null)).get("value").asText(), setting);
        }
        String[][] posts = {{"project", "true"}, {"ignore-useragent", "^curl.*"}, {"ignore-urls", "/secure/Dashboard.jspa"},
                {"dialog-height", "600"}, {"remind-me-later", "true"}, {"remind-me-later-text", "Later"},
                {"remind-me-later-explainer-text", "Press %REMIND%"}, {"remind-me-later-time", "30"}, {"html-whitelist-tags", "tags=b"}};
        for (String[] post : posts) {
            String body = "{\"value\":\"" + post[1] + "\"}";
            assertEquals(body, call("POST", REST + "/global-config/" + post[0], "admin", body).body(), post[0]);
        }
        for (String setting : new String[]{"project", "ignore-useragent", "dialog-height", "html-whitelist-tags"}) {
            assertEquals("true", json(call("GET", REST + "/global-config/" + setting, "admin", null)).get("value").asText(), setting);
        }
        GlobalConfigurationService settings = host.get(GlobalConfigurationService.class);
        assertEquals("600", settings.getDialogHeight());
        assertEquals("Later", settings.getRemindMeLaterText());
        assertEquals("tags=b", settings.getValidHTMLTagsAndAttributes());
    }

    @Test
    void projectDelegationReadsAsStored() throws Exception {
        call("POST", REST + "/global-config/project", "admin", "{\"value\":\"false\"}");
        assertEquals("false", json(call("GET", REST + "/global-config/project", "admin", null)).get("value").asText());
    }

    @Test
    void settingsNeedAnAdminWithWebSudo() throws Exception {
        String height = host.get(GlobalConfigurationService.class).getDialogHeight();
        assertEquals(401, call("POST", REST + "/global-config/dialog-height", "bob", "{\"value\":\"400\"}").statusCode());
        assertEquals(401, call("POST", REST + "/global-config/dialog-height", null, "{\"value\":\"400\"}").statusCode());
        assertEquals(401, call("GET", REST + "/global-config/dialog-height", null, null).statusCode());
        assertEquals(height, host.get(GlobalConfigurationService.class).getDialogHeight());
    }
}
