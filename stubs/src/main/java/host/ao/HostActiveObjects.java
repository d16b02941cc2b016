// Stand-in host: Active Objects over net.java.ao and an H2 file database in <home>/db; the
// entities of the plugin's <ao> module are migrated at start, named by the host's rules (tables
// by their @Table name, relation columns with _ID). A component whose interface is @Transactional
// runs each call in one transaction, as does SAL's TransactionTemplate.
package host.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import host.Host;
import host.PluginDescriptor;
import net.java.ao.EntityManager;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.Transaction;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.builder.EntityManagerBuilder;
import com.atlassian.activeobjects.tx.Transactional;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ClassUtils;
import org.w3c.dom.Element;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

public class HostActiveObjects implements ActiveObjects, DisposableBean, BeanPostProcessor {
    /** Set while this thread runs a transaction. */
    private static final ThreadLocal<Boolean> IN_TRANSACTION = new ThreadLocal<>();
    private final EntityManager manager;
    /** Held for the life of the host: without it H2 opens and closes the database file for every statement. */
    private final Connection open;

    @SuppressWarnings("unchecked")
    public HostActiveObjects(Host host) throws Exception {
        String url = "jdbc:h2:file:" + host.home.toAbsolutePath().resolve("db/announcer");
        open = DriverManager.getConnection(url, "sa", "");
        manager = EntityManagerBuilder.url(url)
                .username("sa").password("").auto()
                .tableNameConverter(new AtlassianTableNameConverter(name -> name))
                .fieldNameConverter(new AtlassianFieldNameConverter())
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
            // An SQL failure comes out as IllegalStateException here, where the products' Active
            // Objects throws its own ActiveObjectsSqlException.
            throw new IllegalStateException(e);
        }
    }

    private interface Statement<T> {
        T run() throws SQLException;
    }

    /** Runs the work in one transaction (or in the one this thread already runs), rolled back when it throws. */
    public <T> T inTransaction(Supplier<T> work) {
        if (IN_TRANSACTION.get() != null) {
            return work.get();
        }
        IN_TRANSACTION.set(Boolean.TRUE);
        try {
            return sql(() -> new Transaction<T>(manager) {
                @Override
                public T run() {
                    return work.get();
                }
            }.execute());
        } finally {
            IN_TRANSACTION.remove();
        }
    }

    /** A component whose interfaces include a @Transactional one is handed on wrapped: each call runs in one transaction. */
    @Override
    public Object postProcessAfterInitialization(Object bean, String name) {
        Class<?>[] interfaces = ClassUtils.getAllInterfaces(bean);
        if (Arrays.stream(interfaces).noneMatch(type -> type.isAnnotationPresent(Transactional.class))) {
            return bean;
        }
        return Proxy.newProxyInstance(bean.getClass().getClassLoader(), interfaces, (proxy, method, args) -> {
            try {
                return inTransaction(() -> {
                    try {
                        return method.invoke(bean, args);
                    } catch (ReflectiveOperationException e) {
                        throw new Rethrown(e);
                    }
                });
            } catch (Rethrown e) {
                throw e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
            }
        });
    }

    /** Carries a checked exception out of a transaction's work. */
    private static final class Rethrown extends RuntimeException {
        Rethrown(Throwable cause) {
            super(cause);
        }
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
