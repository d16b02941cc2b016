/*
 * REST resource that searches a remote questions site for results labelled with a plugin key and
 * matching free text, and returns them as a JSON list of QuestionsEntity objects. The query is
 * built by hand, fetched through the host's RequestFactory and parsed with Jackson's tree model.
 * Each result with both a url and a title is copied over. Network or parse failures are printed,
 * and whatever was collected so far is returned with status 200, so clients cannot tell a failure
 * from an empty result.
 */
package com.norsabex.general.rest;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.ResponseException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

@Path("/norsabex-communicator")
public class AnswersEndPoint
{
    @ComponentImport
    private final RequestFactory requestFactory;

    private static final String ANSWERS_BASE_URL = "https://answers.example/wiki/rest/searchv3/1.0/search?";

    @Inject
    public AnswersEndPoint(final RequestFactory requestFactory)
    {
        this.requestFactory = requestFactory;
    }


    @Produces({"application/json"})
    @Path("/search")
    @GET
    public Response search(@QueryParam("key") String pluginKey,@QueryParam("search") String search)
    {
        try
        {
            // If encoding throws, the error is printed and the unencoded text goes into the query.
            search = URLEncoder.encode(search, "UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        List<QuestionsEntity> questionsEntityList = new ArrayList<QuestionsEntity>();
        try
        {
            // With key "k" and search "a b" (encoded to "a+b"), the query part reads
            // queryString=labelText%3Ak+AND+a+b&startIndex=0&where=conf_all.
            final String json = requestFactory.createRequest(Request.MethodType.GET, ANSWERS_BASE_URL + "queryString=labelText%3A"+ pluginKey +"+AND+"+ search +"&startIndex=0&where=conf_all").execute();
            ObjectMapper objectMapper = new ObjectMapper();
            final JsonNode rootNode = objectMapper.readTree(json);
            final Iterator<JsonNode> questions = rootNode.get("results").getElements();
            while(questions.hasNext())
            {
                final JsonNode questionNode = questions.next();
                if(questionNode.has("url") && questionNode.has("title"))
                {
                    final QuestionsEntity questionsEntity = new QuestionsEntity();
                    questionsEntity.setTitle(decode(questionNode.get("title").getTextValue()));
                    // Highlight markers in title and body become bold tags before they reach the
                    // client; a result without body highlights gets none.
                    questionsEntity.setHighlight(decode(questionNode.path("bodyTextHighlights").getTextValue()));
                    questionsEntity.setUrl(questionNode.get("url").getTextValue());
                    // Accepted records only whether the field exists; its value is not read.
                    if(questionNode.has("acceptedAnswerId")) { questionsEntity.setAccepted(true); } else { questionsEntity.setAccepted(false);}
                    questionsEntityList.add(questionsEntity);
                }
            }
        }
        catch (ResponseException responseException) { responseException.printStackTrace(); }
        catch (IOException ioException) { ioException.printStackTrace(); }
        return Response.ok(questionsEntityList).build();
    }

    private String decode(String text)
    {
       text = StringUtils.replace(text,"@@@hl@@@","<b>");
       text = StringUtils.replace(text,"@@@endhl@@@","</b>");
       return text;
    }
}
