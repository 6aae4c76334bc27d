// Stand-in for the host platform: service lookup through java.util.ServiceLoader.
package kd.bos.service;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    /** The first registered implementation of the type, one cached instance per type; null if none. */
    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            Iterator<T> it = ServiceLoader.load(type).iterator();
            if (!it.hasNext()) {
                return null;
            }
            service = SERVICES.computeIfAbsent(type, t -> it.next());
        }
        return type.cast(service);
    }
}
