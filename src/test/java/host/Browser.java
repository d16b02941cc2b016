/*
 * Sends HTTP requests to the running test host as one browser session, so HostTest must have
 * started the host before a Browser is built or used. Every request goes through send, which
 * appends the path to the host's base URL and lets the caller shape the request. It is sent
 * through a client that shares one cookie manager, so a session set by the constructor's login is
 * replayed on later get, post and rest calls. Redirects come back as plain responses, and refresh
 * reads a meta-refresh target out of a page body instead of loading it.
 */
package host;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A browser on the started host: keeps its cookies, follows no redirect, runs no script. */
public final class Browser {
    /**
     * Matches only a zero-delay refresh written with double quotes in exactly this attribute
     * order, and captures the URL up to the next quote.
     */
    private static final Pattern REFRESH = Pattern.compile("http-equiv=\"refresh\" content=\"0;url=([^\"]*)\"");
    /**
     * A null store makes the manager keep cookies in memory, and ACCEPT_ALL keeps every cookie the
     * host sets. The same manager is read and written by the cookie methods below.
     */
    final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    /**
     * A client built without a redirect policy never follows redirects, so the 302 from login is
     * seen directly.
     */
    final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();

    /** A visitor; with a user name, logged in through the host's login form (password = user name). */
    public Browser(String user) throws Exception {
        if (user != null) {
            // Any status other than 302 fails the test here. A null user skips the request and
            // leaves an anonymous visitor with no cookies.
            assertEquals(302, post("/login.jsp", "os_username", user, "os_password", user).statusCode());
        }
    }

    public HttpResponse<String> send(String path, Consumer<HttpRequest.Builder> request) throws Exception {
        // The path is appended with no separator, so it must start with a slash.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(HostTest.host.baseUrl() + path));
        request.accept(builder);
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> get(String path) throws Exception {
        return send(path, r -> r.GET());
    }

    /** Posts the form fields given as name, value, name, value, ... */
    public HttpResponse<String> post(String path, String... fields) throws Exception {
        List<String> pairs = new ArrayList<>();
        // Fields are read in pairs, so an odd count throws on the last name. Only values are
        // encoded: post("/x", "q", "a b") sends the body "q=a+b".
        for (int i = 0; i < fields.length; i += 2) {
            pairs.add(fields[i] + "=" + URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        return send(path, r -> r.header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(String.join("&", pairs))));
    }

    /** A REST call as the pages' scripts make it. */
    public HttpResponse<String> rest(String path, String json) throws Exception {
        // A null body makes a GET with no body, and any other body makes a POST. The REST prefix
        // comes before the path.
        return send(HostTest.REST + path, r -> r.header("Accept", "application/json").header("Content-Type", "application/json")
                .method(json == null ? "GET" : "POST", json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)));
    }

    public String cookie(String name) {
        // Returns the first cookie with that name for any URI in the store, or null when none is
        // stored.
        return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name)).map(HttpCookie::getValue).findFirst().orElse(null);
    }

    /** Sets a cookie as the pages' scripts do. */
    public void cookie(String name, String value) {
        HttpCookie cookie = new HttpCookie(name, value);
        // The root path makes the cookie go with requests to every path on the host.
        cookie.setPath("/");
        cookie.setVersion(0);
        cookies.getCookieStore().add(URI.create(HostTest.host.baseUrl()), cookie);
    }

    /** Where the page at the path sends the browser (meta refresh), or null. */
    public String refresh(String path) throws Exception {
        return refresh(get(path));
    }

    public static String refresh(HttpResponse<String> page) {
        Matcher refresh = REFRESH.matcher(page.body());
        // The URL sits in an HTML attribute, so escaped ampersands are restored:
        // content="0;url=/a?x=1&amp;y=2" gives "/a?x=1&y=2".
        return refresh.find() ? refresh.group(1).replace("&amp;", "&") : null;
    }
}
