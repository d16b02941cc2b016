// Stand-in host: SAL's RequestFactory, real HTTP(S) through java.net. A request is sent with its
// timeouts and answers its body as text; an I/O failure or a status outside 2xx is a ResponseException.
// A URL with no port to an outside server whose stand-in the host started reaches that stand-in's port.
package host.sal;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.ResponseException;
import host.Host;
import host.outside.OutsideServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HostRequestFactory implements RequestFactory {
    private final Host host;

    public HostRequestFactory(Host host) {
        this.host = host;
    }

    @Override
    public Request createRequest(Request.MethodType methodType, String url) {
        return new HostRequest(methodType, url);
    }

    private final class HostRequest implements Request {
        private final MethodType method;
        private final String url;
        private int soTimeout = 10_000;
        private int connectionTimeout = 10_000;

        HostRequest(MethodType method, String url) {
            this.method = method;
            this.url = url;
        }

        @Override
        public void setSoTimeout(int soTimeout) {
            this.soTimeout = soTimeout;
        }

        @Override
        public void setConnectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
        }

        @Override
        public String execute() throws ResponseException {
            HttpURLConnection connection = null;
            try {
                URL target = new URL(url);
                OutsideServer standIn = target.getPort() == -1 ? host.outside(target.getHost()) : null;
                if (standIn != null) {
                    target = new URL(target.getProtocol(), target.getHost(), standIn.port(), target.getFile());
                }
                connection = (HttpURLConnection) target.openConnection();
                connection.setRequestMethod(method.name());
                connection.setConnectTimeout(connectionTimeout);
                connection.setReadTimeout(soTimeout);
                int status = connection.getResponseCode();
                if (status / 100 != 2) {
                    throw new ResponseException(method + " " + url + " answered " + status);
                }
                try (InputStream body = connection.getInputStream()) {
                    return new String(body.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                throw new ResponseException(method + " " + url + " failed: " + e.getMessage(), e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
