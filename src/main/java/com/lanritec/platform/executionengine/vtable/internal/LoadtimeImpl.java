package com.lanritec.platform.executionengine.vtable.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.runtime.Loadtime;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Default implementation of the <code>Loadtime</code> service.  The available bindings are supplied
 * to the constructor as a Map from type to provider.
 */
public class LoadtimeImpl implements Loadtime {
    private static final String VERSION = ModuleVersion.register("$Id:$"); //NON-NLS

    /**
     * Copied into a map owned by this instance, so later changes to the injected map are not seen.
     */
    private final Map<Class, Provider<Object>> registry = new HashMap<>();

    @Inject
    public LoadtimeImpl(final Map<Class, Provider<Object>> registry) {
        // A null map leaves the registry empty, and every get then throws.
        if (registry != null) {
            this.registry.putAll(registry);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(final Class<T> api) {
        Provider<Object> provider = registry.get(api);
        if (provider == null) {
            // An unknown type fails at once instead of returning null.
            throw new UnsupportedOperationException(
                    "Unsupported Loadtime.get() operation on the given type: " + api);
        }
        // Unchecked cast: a provider registered under the wrong type only fails later, where the
        // caller uses the value.
        return (T) provider.get();
    }
}
