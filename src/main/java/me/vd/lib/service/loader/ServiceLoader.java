/*
 * The map gives lock-free reads once a service is cached; the first lookup of an interface takes
 * the lock and checks the cache again, so concurrent callers share one instance. Only the first
 * registered implementation is used.
 */
package me.vd.lib.service.loader;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the implementation registered for an interface in
 * META-INF/services/&lt;interface name&gt; and keeps one instance of it per interface.
 * An interface without a (loadable) registration gives null.
 */
public final class ServiceLoader {
    private static final String TAG = "ServiceLoader";
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceLoader() {
    }

    public static <T> T load(Class<T> service) {
        Object cached = SERVICES.get(service);
        if (cached != null) {
            return service.cast(cached);
        }
        synchronized (SERVICES) {
            cached = SERVICES.get(service);
            if (cached != null) {
                return service.cast(cached);
            }
            try {
                // Uses the interface's own class loader; the iterator can throw
                // ServiceConfigurationError while loading, which is caught below.
                Iterator<T> it = java.util.ServiceLoader.load(service, service.getClassLoader()).iterator();
                if (it.hasNext()) {
                    T instance = it.next();
                    SERVICES.put(service, instance);
                    return instance;
                }
            } catch (ServiceConfigurationError e) {
                Log.w(TAG, "no loadable implementation of " + service.getName(), e);
            }
            // Misses are not cached, so each later call searches again.
            return null;
        }
    }
}
