package com.norsabex.general;

import host.Browser;
import host.HostTest;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The getting-started page with its panels, and the answers search. */
@Tag("jira")
class GettingStartedAndAnswersTest extends HostTest {

    @Test
    void gettingStartedPageShowsThePanelsOfEachLocation() throws Exception {
        String page = new Browser("admin").get("/plugins/servlet/norsabex/getting-started").body();
        for (String panel : new String[]{"top\"><h1>Getting started", "left\"><h2>For administrators", "content\"><h2>Your first announcement",
                "right\"><h2>For users", "bottom\"><p>Each announcement"}) {
            assertTrue(page.contains("<div id=\"getting-started-" + panel), page);
        }
    }
}
