// Stand-in for the outside status-page API (served by OutsideServer under api.statuspage.io).
// Its data file (<home>/statuspage-api.json, first copied from the bundled statuspage-api.json)
// maps each API token to its pages, each page holding its incidents. Every call names its token
// in "Authorization: OAuth <token>"; an unknown token gets 401.
//   GET  /v1/pages/                                     the token's pages
//   GET  /v1/pages/<page>/incidents.json                the page's incidents, newest first
//   POST /v1/pages/<page>/incidents.json                {"name","status","body"}: a new incident
//   POST /v1/pages/<page>/incidents/<incident>.json     {"status","body"}: an update of the incident
// (a posted "updated_at" gives the time of the incident or update; by default it is now)
//   GET  /incidents/<incident>                          an incident's public short link (no token)
// An incident carries id, name, status, created_at, updated_at, shortlink and its updates (id,
// status, body, updated_at), newest first.
package host.outside;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatusPageApi extends HttpServlet {
    public static final String NAME = "api.statuspage.io";
    private static final Pattern INCIDENTS = Pattern.compile("/v1/pages/([^/]+)/incidents(?:/([^/]+))?\\.json");
    private static final Pattern SHORTLINK = Pattern.compile("/incidents/([^/]+)");
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Path file;

    public StatusPageApi(Path file) {
        this.file = file;
    }

    @Override
    protected synchronized void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        Matcher shortlink = SHORTLINK.matcher(req.getRequestURI());
        if (shortlink.matches()) {
            for (JsonNode pages : data()) {
                for (JsonNode page : pages) {
                    JsonNode incident = find(page.get("incidents"), shortlink.group(1));
                    if (incident != null) {
                        answer(res, HttpServletResponse.SC_OK, incident);
                        return;
                    }
                }
            }
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        JsonNode pages = pages(req, res, data());
        if (pages == null) {
            return;
        }
        Matcher incidents = INCIDENTS.matcher(req.getRequestURI());
        if (req.getRequestURI().equals("/v1/pages/")) {
            ArrayNode list = JSON.createArrayNode();
            pages.forEach(page -> list.add(JSON.createObjectNode().put("id", page.get("id").asText()).put("name", page.get("name").asText())));
            answer(res, HttpServletResponse.SC_OK, list);
        } else if (incidents.matches() && incidents.group(2) == null && find(pages, incidents.group(1)) != null) {
            answer(res, HttpServletResponse.SC_OK, find(pages, incidents.group(1)).get("incidents"));
        } else {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    @Override
    protected synchronized void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        ObjectNode data = data();
        JsonNode pages = pages(req, res, data);
        if (pages == null) {
            return;
        }
        Matcher matcher = INCIDENTS.matcher(req.getRequestURI());
        JsonNode page = matcher.matches() ? find(pages, matcher.group(1)) : null;
        ArrayNode incidents = page == null ? null : (ArrayNode) page.get("incidents");
        ObjectNode incident = incidents == null || matcher.group(2) == null ? null : (ObjectNode) find(incidents, matcher.group(2));
        JsonNode posted = JSON.readTree(req.getInputStream());
        String time = posted.path("updated_at").asText(Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
        if (incidents != null && matcher.group(2) == null) {
            String id = UUID.randomUUID().toString().substring(0, 12);
            incident = JSON.createObjectNode().put("id", id).put("name", posted.path("name").asText()).put("created_at", time)
                    .put("shortlink", "https://" + NAME + ":" + req.getLocalPort() + "/incidents/" + id);
            incident.putArray("incident_updates");
            incidents.insert(0, incident);
        } else if (incident == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String status = posted.path("status").asText();
        incident.put("status", status).put("updated_at", time);
        ((ArrayNode) incident.get("incident_updates")).insert(0, JSON.createObjectNode().put("id", UUID.randomUUID().toString().substring(0, 12))
                .put("status", status).put("body", posted.path("body").asText()).put("updated_at", time));
        JSON.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), data);
        answer(res, matcher.group(2) == null ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_OK, incident);
    }

    /** The pages of the request's token, or null when it names no known token (answered 401). */
    private static JsonNode pages(HttpServletRequest req, HttpServletResponse res, ObjectNode data) throws IOException {
        String authorization = req.getHeader("Authorization");
        JsonNode pages = authorization == null || !authorization.startsWith("OAuth ") ? null : data.get(authorization.substring(6));
        if (pages == null) {
            res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
        return pages;
    }

    private static JsonNode find(JsonNode list, String id) {
        for (JsonNode item : list) {
            if (item.get("id").asText().equals(id)) {
                return item;
            }
        }
        return null;
    }

    private ObjectNode data() throws IOException {
        if (!Files.exists(file)) {
            try (InputStream bundled = StatusPageApi.class.getResourceAsStream("/statuspage-api.json")) {
                Files.createDirectories(file.getParent());
                Files.copy(bundled, file);
            }
        }
        return (ObjectNode) JSON.readTree(file.toFile());
    }

    private static void answer(HttpServletResponse res, int status, JsonNode body) throws IOException {
        res.setStatus(status);
        res.setContentType("application/json");
        res.setCharacterEncoding("UTF-8");
        JSON.writeValue(res.getWriter(), body);
    }
}
