/*
 * Checks the picker endpoints against the host's seeded groups, projects, categories and project
 * roles. Each request goes through call as admin or pam, and the parsed answer is compared as
 * text, so the order of keys and array entries matters. query narrows the entries by text, and
 * exclude drops the entries it names.
 */
package com.norsabex.rest;

import host.HostTest;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

@Tag("jira")
class PickerEndPointTest extends HostTest {

    /**
     * Builds the URL by plain concatenation, so query and exclude must already be URL-safe. It
     * returns the whole parsed answer as text.
     */
    static String pick(String picker, String query, String exclude) throws Exception {
        return json(call("GET", REST + "/picker/" + picker + "?query=" + query + "&exclude=" + exclude, "admin", null)).toString();
    }

    @Test
    void pickersAnswerFromTheHostsData() throws Exception {
        assertEquals("{\"total\":2,\"groups\":[\"jira-administrators\",\"jira-software-users\"]}", pick("groups", "jira", ""));
        assertEquals("[\"Beta (BETA)\"]", json(call("GET", REST + "/picker/projects?query=b&exclude=", "admin", null)).get("results").toString());
        assertEquals("[\"Alpha (ALPHA)\",\"Gamma (GAMMA)\"]",
                json(call("GET", REST + "/picker/projects?query=&exclude=BETA", "admin", null)).get("results").toString());
        // As pam, with nothing excluded, only Alpha and Beta come back: the project list depends
        // on the calling user.
        assertEquals("[\"Alpha (ALPHA)\",\"Beta (BETA)\"]", json(call("GET", REST + "/picker/projects?query=&exclude=", "pam", null)).get("results").toString());
        assertEquals("[\"Customer\"]", json(call("GET", REST + "/picker/categories?query=cu&exclude=", "admin", null)).get("categories").toString());
        assertEquals("[\"Administrators\",\"Users\"]",
                json(call("GET", REST + "/picker/projectRoles?query=&exclude=Developers", "admin", null)).get("results").toString());
    }
}
