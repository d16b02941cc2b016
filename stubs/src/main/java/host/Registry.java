// Stand-in host: the registry through which the products' static accessors (ComponentAccessor,
// ContainerManager, ComponentLocator, ...) reach the host's components.
package host;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.ListableBeanFactory;

public final class Registry {
    private static volatile ListableBeanFactory factory;

    private Registry() {
    }

    static void use(ListableBeanFactory beanFactory) {
        factory = beanFactory;
    }

    /** The host component or plugin component of this type, or null when there is none. */
    public static <T> T get(Class<T> type) {
        try {
            return factory == null ? null : factory.getBean(type);
        } catch (BeansException e) {
            return null;
        }
    }

    /** The component registered under this name, or null when there is none. */
    public static Object get(String name) {
        try {
            return factory == null || !factory.containsBean(name) ? null : factory.getBean(name);
        } catch (BeansException e) {
            return null;
        }
    }
}
