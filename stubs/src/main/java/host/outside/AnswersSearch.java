// Stand-in for the outside answers site's search (served by OutsideServer under answers.example).
// Its questions are kept in its data file (<home>/answers.json, a JSON array that may also be
// written by hand), each with title, body, url, labels and whether it has an accepted answer.
//   POST /questions                           {"title","body","url","labels":[..],"accepted"}: stores a question
//   GET  /wiki/rest/searchv3/1.0/search?queryString=labelText:<label> AND <terms>&startIndex=<n>
//        the questions with that label whose title or body holds every term, from the n-th on:
//        {"results":[{"id","title","url"[,"bodyTextHighlights"][,"acceptedAnswerId"]}]}, each term
//        in title and body marked @@@hl@@@term@@@endhl@@@; a question without a body has no
//        body highlights.
package host.outside;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class AnswersSearch extends HttpServlet {
    public static final String NAME = "answers.example";
    private static final String LABEL = "labelText:";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Path file;

    public AnswersSearch(Path file) {
        this.file = file;
    }

    @Override
    protected synchronized void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        if (!req.getRequestURI().equals("/questions")) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        ArrayNode questions = questions();
        ObjectNode question = (ObjectNode) JSON.readTree(req.getInputStream());
        question.put("id", questions.size() + 1);
        questions.add(question);
        JSON.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), questions);
        answer(res, HttpServletResponse.SC_CREATED, question);
    }

    @Override
    protected synchronized void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        if (!req.getRequestURI().equals("/wiki/rest/searchv3/1.0/search")) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String label = null;
        List<String> terms = new ArrayList<>();
        for (String clause : String.valueOf(req.getParameter("queryString")).split(" AND ")) {
            if (clause.startsWith(LABEL)) {
                label = clause.substring(LABEL.length());
            } else if (!clause.isBlank()) {
                terms.addAll(List.of(clause.trim().toLowerCase(Locale.ROOT).split("\\s+")));
            }
        }
        Pattern highlight = Pattern.compile(terms.stream().map(Pattern::quote).collect(Collectors.joining("|", "(", ")")), Pattern.CASE_INSENSITIVE);
        List<JsonNode> results = new ArrayList<>();
        for (JsonNode question : questions()) {
            String title = question.path("title").asText();
            String body = question.path("body").asText();
            String text = (title + " " + body).toLowerCase(Locale.ROOT);
            boolean labelled = false;
            for (JsonNode questionLabel : question.path("labels")) {
                labelled |= questionLabel.asText().equals(label);
            }
            if (labelled && terms.stream().allMatch(text::contains)) {
                ObjectNode result = JSON.createObjectNode().put("id", question.path("id").asInt())
                        .put("title", mark(highlight, terms, title)).put("url", question.path("url").asText());
                if (question.hasNonNull("body")) {
                    result.put("bodyTextHighlights", mark(highlight, terms, body));
                }
                if (question.path("accepted").asBoolean()) {
                    result.put("acceptedAnswerId", question.path("id").asInt());
                }
                results.add(result);
            }
        }
        int start = Math.min(Integer.parseInt(req.getParameter("startIndex") == null ? "0" : req.getParameter("startIndex")), results.size());
        ObjectNode page = JSON.createObjectNode();
        page.putArray("results").addAll(results.subList(start, results.size()));
        answer(res, HttpServletResponse.SC_OK, page);
    }

    private static String mark(Pattern highlight, List<String> terms, String text) {
        return terms.isEmpty() ? text : highlight.matcher(text).replaceAll("@@@hl@@@$1@@@endhl@@@");
    }

    private ArrayNode questions() throws IOException {
        return Files.exists(file) ? (ArrayNode) JSON.readTree(file.toFile()) : JSON.createArrayNode();
    }

    private static void answer(HttpServletResponse res, int status, JsonNode body) throws IOException {
        res.setStatus(status);
        res.setContentType("application/json;charset=UTF-8");
        JSON.writeValue(res.getOutputStream(), body);
    }
}
