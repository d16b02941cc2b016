// Stand-in host: Active Objects over net.java.ao and an H2 file database in <home>/db; the
// entities of the plugin's <ao> module are migrated at start.
package host.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import host.Host;
import host.PluginDescriptor;
import net.java.ao.EntityManager;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.builder.EntityManagerBuilder;
import net.java.ao.schema.Case;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;
import org.springframework.beans.factory.DisposableBean;
import org.w3c.dom.Element;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class HostActiveObjects implements ActiveObjects, DisposableBean {
    private final EntityManager manager;
    /** Held for the life of the host: without it H2 opens and closes the database file for every statement. */
    private final Connection open;

    @SuppressWarnings("unchecked")
    public HostActiveObjects(Host host) throws Exception {
        String url = "jdbc:h2:file:" + host.home.toAbsolutePath().resolve("db/announcer");
        open = DriverManager.getConnection(url, "sa", "");
        manager = EntityManagerBuilder.url(url)
                .username("sa").password("").auto()
                .tableNameConverter(new UnderscoreTableNameConverter(Case.UPPER))
                .fieldNameConverter(new UnderscoreFieldNameConverter(Case.UPPER))
                .build();
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (Element ao : host.modules("ao")) {
            for (Element entity : PluginDescriptor.children(ao, "entity")) {
                entities.add((Class<? extends RawEntity<?>>) Class.forName(PluginDescriptor.text(entity)));
            }
        }
        manager.migrate(entities.toArray(new Class[0]));
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type) {
        return sql(() -> manager.create(type));
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        sql(() -> {
            manager.delete(entities);
            return null;
        });
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return sql(() -> manager.find(type));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return sql(() -> manager.find(type, query));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        return sql(() -> manager.find(type, criteria, parameters));
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        return sql(() -> manager.get(type, key));
    }

    @Override
    @SafeVarargs
    public final <T extends RawEntity<K>, K> T[] get(Class<T> type, K... keys) {
        return sql(() -> manager.get(type, keys));
    }

    @Override
    public <T extends RawEntity<K>, K> int count(Class<T> type, Query query) {
        return sql(() -> manager.count(type, query));
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
        sql(() -> {
            manager.stream(type, query, callback);
            return null;
        });
    }

    private static <T> T sql(Statement<T> statement) {
        try {
            return statement.run();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface Statement<T> {
        T run() throws SQLException;
    }

    @Override
    public void flushAll() {
        manager.flushAll();
    }

    @Override
    public void destroy() throws SQLException {
        manager.getProvider().dispose();
        open.close();
    }
}
