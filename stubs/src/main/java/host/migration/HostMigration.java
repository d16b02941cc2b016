// Stand-in host: the cloud migration's start of an app migration, which has no HTTP form in the
// plugin. POST /host/migration?transferId=<id> (site admins only) calls every DiscoverableListener
// with a gateway whose user mapping ("identity:user": <product>.userkey/<key> and email/<email> to
// the cloud id) comes from the host data, and which keeps the app data written to it in
// <home>/migration/<id>.json; the endpoint answers that app data.
package host.migration;

import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import host.Host;
import host.HostData;
import host.web.RequestContext;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class HostMigration extends HttpServlet {
    private static final String USER_NAMESPACE = "identity:user";

    private final transient Host host;

    public HostMigration(Host host) {
        this.host = host;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String transferId = request.getParameter("transferId");
        if (RequestContext.user() == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else if (!host.data.isAdmin(RequestContext.user())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else if (transferId == null || !transferId.matches("[\\w-]+")) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "transferId: letters, digits, '-' and '_'");
        } else {
            Path appData = host.home.resolve("migration").resolve(transferId + ".json");
            Files.deleteIfExists(appData);
            Gateway gateway = new Gateway(appData);
            for (DiscoverableListener listener : host.all(DiscoverableListener.class).values()) {
                listener.onStartAppMigration(gateway, transferId, new MigrationDetailsV1() { });
            }
            if (!Files.exists(appData)) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No app data was written for " + transferId);
                return;
            }
            response.setContentType("application/json;charset=UTF-8");
            response.getOutputStream().write(Files.readAllBytes(appData));
        }
    }

    /** The mapping from the server's user identities to the cloud ids, as the host product serves it. */
    private Map<String, String> userMapping() {
        Map<String, String> mapping = new LinkedHashMap<>();
        for (HostData.User user : host.data.users) {
            if (user.cloudId != null) {
                mapping.put(host.product + ".userkey/" + user.key(), user.cloudId);
                if (user.email != null) {
                    mapping.put("email/" + user.email, user.cloudId);
                }
            }
        }
        return mapping;
    }

    private final class Gateway implements AppCloudMigrationGateway {
        private final Path appData;

        Gateway(Path appData) {
            this.appData = appData;
        }

        @Override
        public PaginatedMapping getPaginatedMapping(String transferId, String namespace, int pageSize) {
            // The transferId is ignored and only the identity:user namespace has entries; every
            // other namespace gives an empty mapping, whereas the real gateway reads the mapping
            // of the given namespace for that transfer from the migration service.
            List<Map.Entry<String, String>> entries = new ArrayList<>(USER_NAMESPACE.equals(namespace) ? userMapping().entrySet() : List.of());
            return new PaginatedMapping() {
                private int start = -pageSize;

                @Override
                public boolean next() {
                    start += pageSize;
                    return start < entries.size();
                }

                @Override
                public Map<String, String> getMapping() {
                    Map<String, String> page = new LinkedHashMap<>();
                    entries.subList(start, Math.min(start + pageSize, entries.size())).forEach(e -> page.put(e.getKey(), e.getValue()));
                    return page;
                }
            };
        }

        @Override
        public Optional<Map<String, Object>> getCloudFeedbackIfPresent(String transferId) {
            // No cloud feedback is ever returned here, whereas the real gateway returns the
            // feedback the app's cloud side sent, when there is some.
            return Optional.empty();
        }

        @Override
        public OutputStream createAppData(String transferId) {
            try {
                Files.createDirectories(appData.getParent());
                // What the app writes lands in a local file, whereas the real gateway uploads the
                // stream's content to the migration service for the transfer.
                return Files.newOutputStream(appData);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
