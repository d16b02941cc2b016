/*
 * Gives each test class its own host: before all tests it makes a new temporary home and starts
 * the host on it, and after all tests it stops it. The product comes from the product system
 * property, with jira as the default. The static host field is shared by every test in the class
 * and by Browser, so it is only usable between those two callbacks. call and json make stateless
 * authenticated REST calls and parse their bodies.
 */
package host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInfo;

import java.lang.reflect.Method;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/** Starts the stand-in host in-process on a free port with a fresh home, once per test class. */
public abstract class HostTest {
    /**
     * Browser.rest prepends this prefix itself, but callers of call must add it to the path.
     */
    protected static final String REST = "/rest/announcer/1.0";
    protected static final ObjectMapper JSON = new ObjectMapper();
    protected static Host host;
    /**
     * Has no cookie handler, so requests made by call carry no session and are authenticated only
     * by their Authorization header.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Starts the host for the test class. A test class may declare {@code static String hostData()} giving the
     * path of its own host data file.
     */
    @BeforeAll
    static void startHost(TestInfo test) throws Exception {
        Path home = Files.createTempDirectory("host-home");
        String data = null;
        try {
            // getDeclaredMethod looks only at the concrete test class, so a hostData declared in a
            // superclass is not found and the bundled data is used.
            Method hostData = test.getTestClass().orElseThrow().getDeclaredMethod("hostData");
            hostData.setAccessible(true);
            // The method must be static. Invoking an instance method with a null target throws
            // NullPointerException, which is not caught here.
            data = (String) hostData.invoke(null);
        } catch (NoSuchMethodException e) {
            // the bundled host data
        }
        host = new Host(System.getProperty("product", "jira"), 0, home, data);
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    /** The response to a request by the user (null: anonymous) whose password is his name. */
    protected static HttpResponse<String> call(String method, String path, String user, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.baseUrl() + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (json != null) {
            request.header("Content-Type", "application/json");
        }
        if (user != null) {
            // The password is the user name: user "admin" sends the credentials "admin:admin",
            // Base64-encoded.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected static JsonNode json(HttpResponse<String> response) throws Exception {
        return JSON.readTree(response.body());
    }
}
