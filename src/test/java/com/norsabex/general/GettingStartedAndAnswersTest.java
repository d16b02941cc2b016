/*
 * Exercises the getting-started servlet and the answers search REST resource on the host. The page
 * test fetches the page as admin and checks that each of five panels sits in its own
 * getting-started div with the expected opening heading or paragraph. The search test first seeds
 * questions into the outside answers service with ask, then queries the plugin's search through
 * search(). Its results therefore depend on the questions stored earlier in the same test and on
 * the order they were stored in.
 */
package com.norsabex.general;

import com.fasterxml.jackson.databind.JsonNode;
import host.Browser;
import host.HostTest;
import host.outside.AnswersSearch;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The getting-started page with its panels, and the answers search through the answers site's stand-in. */
@Tag("jira")
class GettingStartedAndAnswersTest extends HostTest {

    @Test
    void gettingStartedPageShowsThePanelsOfEachLocation() throws Exception {
        String page = new Browser("admin").get("/plugins/servlet/norsabex/getting-started").body();
        // Each string is appended to the div's id prefix, so one check covers both the panel's id
        // suffix and what opens the panel, such as getting-started-top followed by an h1 reading
        // Getting started.
        for (String panel : new String[]{"top\"><h1>Getting started", "left\"><h2>For administrators", "content\"><h2>Your first announcement",
                "right\"><h2>For users", "bottom\"><p>Each announcement"}) {
            // Passing the page as the message prints the whole markup when a panel is missing.
            assertTrue(page.contains("<div id=\"getting-started-" + panel), page);
        }
    }

    @Test
    void searchFindsTheLabelledQuestionsHoldingEveryTermWithTheirHighlightsInBold() throws Exception {
        // Only the first two questions carry the plugin's key as their label; the third has
        // another label, which keeps it out of every result.
        ask("Quiet hours for a banner", "Can a banner keep quiet hours at night?", host.plugin.key, true);
        ask("Dialog size", "The dialog keeps quiet hours but is too small.", host.plugin.key, false);
        ask("Quiet hours for a banner elsewhere", "Banner quiet hours on another product.", "another.plugin", true);

        // The second question matches through its body alone, so its title comes back without
        // bold. Bold keeps the original case of the matched words.
        JsonNode found = json(call("GET", search("quiet hours"), "alice", null));
        assertEquals(2, found.size(), found.toString());
        assertEquals("<b>Quiet</b> <b>hours</b> for a banner", found.get(0).get("title").asText());
        assertEquals("Can a banner keep <b>quiet</b> <b>hours</b> at night?", found.get(0).get("highlight").asText());
        assertEquals("https://answers.example/questions/quiet-hours-for-a-banner", found.get(0).get("url").asText());
        assertTrue(found.get(0).get("accepted").asBoolean());
        assertEquals("Dialog size", found.get(1).get("title").asText());
        assertFalse(found.get(1).get("accepted").asBoolean());

        // Only the first question holds both banner and night; the second has neither word, and
        // the third has the wrong label.
        assertEquals(1, json(call("GET", search("banner night"), "alice", null)).size());
        // A question stored with a null body can still match by its title, and its highlight then
        // comes back as JSON null.
        ask("A banner at night", null, host.plugin.key, false);
        found = json(call("GET", search("banner night"), "alice", null));
        assertEquals(2, found.size(), "a question without a body is found too");
        assertTrue(found.get(1).get("highlight").isNull());
        // No match gives an empty JSON array rather than an error.
        assertEquals("[]", call("GET", search("licence"), "alice", null).body());
    }

    private static String search(String terms) {
        // Encodes the terms, so "quiet hours" is sent as quiet+hours.
        return REST + "/norsabex-communicator/search?key=" + host.plugin.key + "&search=" + URLEncoder.encode(terms, StandardCharsets.UTF_8);
    }

    /** Stores a question in the answers site's stand-in, as its own POST does. */
    private static void ask(String title, String body, String label, boolean accepted) throws Exception {
        // Builds the url the way the assertions expect: the title lower-cased with spaces turned
        // into hyphens, such as quiet-hours-for-a-banner.
        String url = "https://answers.example/questions/" + title.toLowerCase().replace(' ', '-');
        String question = JSON.createObjectNode().put("title", title).put("body", body).put("url", url).put("accepted", accepted)
                .set("labels", JSON.createArrayNode().add(label)).toString();
        HttpResponse<String> stored = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.outside(AnswersSearch.NAME).url() + "/questions"))
                .POST(HttpRequest.BodyPublishers.ofString(question)).build(), HttpResponse.BodyHandlers.ofString());
        // A 201 confirms the question was stored before any search runs.
        assertEquals(201, stored.statusCode(), stored.body());
    }
}
