// Stand-in for the outside servers' side: a small HTTPS server on this machine under an outside
// server's host name, serving one servlet. Its certificate is self-made (by the JDK's keytool) and
// trusted by this JVM from then on. The name reaches this machine through the hosts file
// stubs/hosts, which the JVM must be started with (-Djdk.net.hosts.file; the build's test and
// start commands give it).
package host.outside;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServlet;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

public final class OutsideServer {
    private static final String PASSWORD = "outside";
    /** Each name's key and certificate, made once per JVM. */
    private static final Map<String, KeyStore> KEYS = new HashMap<>();
    /** The certificates of the outside servers made in this JVM: the ones it trusts. */
    private static KeyStore trusted;

    public final String name;
    private final Server server = new Server();
    private final ServerConnector connector;

    /** Starts the server for the name on the port (0: a free one). */
    public OutsideServer(String name, int port, HttpServlet servlet) throws Exception {
        this.name = name;
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStore(keys(name));
        ssl.setKeyStorePassword(PASSWORD);
        connector = new ServerConnector(server, ssl);
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(servlet), "/*");
        server.setHandler(context);
        server.start();
    }

    public int port() {
        return connector.getLocalPort();
    }

    /** The server's address under its outside name, e.g. https://api.example:3011 */
    public String url() {
        return "https://" + name + ":" + port();
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** The name's key and self-made certificate; from now on this JVM's HTTPS clients trust that certificate. */
    private static synchronized KeyStore keys(String name) throws Exception {
        KeyStore keys = KEYS.get(name);
        if (keys != null) {
            return keys;
        }
        Path file = Files.createTempDirectory("outside").resolve("keys.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + name,
                "-ext", "SAN=dns:" + name + ",ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool could not make a certificate for " + name + ": " + output);
        }
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        Files.delete(file);
        Files.delete(file.getParent());
        KEYS.put(name, keys);
        if (trusted == null) {
            trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
        }
        trusted.setCertificateEntry(name, keys.getCertificate(name));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return keys;
    }
}
