package com.lanritec.gcs.m3;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Initiate or return a current instance of the {@link MemoryManagementMonitor}
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class M3Session {

    private static MemoryManagementMonitor m3Instance;
    private static final Set<String> SINGLETON_CLASSES = Collections.synchronizedSet(new HashSet<>());

    private M3Session() {
    }

    /**
     * Create an instance of a particular class. Make sure only one instance of this class is instantiated
     *
     * @param tClass   {@link Class} type
     * @param supplier the function to build the instance
     * @param <T>      type of the function
     *
     * @return instance of created {@link T}
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T buildSingleton(Class<T> tClass, Supplier<T> supplier) {
        // The class name is the key, so the check holds across class loaders that load the same
        // class only by name; add() returning false means an instance was already built.
        if (SINGLETON_CLASSES.add(tClass.getName())) {
            T singleton = supplier.get();
            // Only a monitor is kept for getInstance(); other singleton types are guarded but not
            // retrievable here.
            if (singleton instanceof MemoryManagementMonitor) {
                m3Instance = (MemoryManagementMonitor) singleton;
            }
            return singleton;
        } else {
            throw new IllegalStateException(
                    "Attempted to create a duplicate instance of " + tClass.getName() + ". Only one instance may be created");
        }
    }

    /**
     * Return the instance of the {@link MemoryManagementMonitor} initialized for the current
     * JVM runtime environment
     *
     * @return instance of {@link MemoryManagementMonitor}
     *
     * @throws M3SessionNotInitializedException when the instance is not initialized or wrappers or mis-use
     *                                          of lazy loading techniques are performed
     */
    public static synchronized MemoryManagementMonitor getInstance() {
        if (null == m3Instance) {
            throw new M3SessionNotInitializedException(
                    "Session not initialized. Please construct a valid instance first using builder");
        }
        return m3Instance;
    }

    /**
     * Shutdown the MM instance properly
     */
    public static synchronized void destroy() {
        // Throws M3SessionNotInitializedException when nothing was built, leaving the registry
        // untouched; if close() throws, the registry is also not cleared.
        getInstance().close();
        SINGLETON_CLASSES.clear();
        m3Instance = null;
    }

}
