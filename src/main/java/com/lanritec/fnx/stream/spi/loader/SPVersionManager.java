/*
 * Keeps the current StreamSPI together with its version, and replaces it when the provider's
 * descriptor reports a different version. The first getStreamSPBundle call loads synchronously and
 * starts a background task that rechecks every RELOAD_INTERVAL_MIN minutes. Each check fetches the
 * descriptor and compares versions; on a change it loads the new jars and swaps in a new bundle
 * with a compare-and-set. Consumers such as SPIProxy read the bundle and detect the new instance
 * by identity.
 */
package com.lanritec.fnx.stream.spi.loader;

import com.lanritec.fnx.stream.spi.SPILoader;
import com.lanritec.fnx.stream.spi.StreamSPI;
import com.lanritec.fnx.stream.spi.util.NamedThreadFactory;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPVersionManager {
    private static final Logger LOG = LoggerFactory.getLogger(SPVersionManager.class);

    private static final String SP_CLASS = "com.lanritec.fnx.stream.spi.impl.StreamSP";

    private static final long RELOAD_INTERVAL_MIN = 10;

    private final ScheduledExecutorService updateService;
    private final SPIResourceProvider spiResourceProvider;
    /**
     * Null until the first load succeeds. After that, each value is an immutable pairing that is
     * replaced as a whole.
     */
    private final AtomicReference<StreamSPIBundle> streamSPIBundle;

    SPVersionManager(SPIResourceProvider spiProvider) {
        this.spiResourceProvider = spiProvider;
        this.streamSPIBundle = new AtomicReference<>();

        this.updateService = Executors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory("SPI-update", true));
    }

    public StreamSPIBundle getStreamSPBundle() {
        // If load throws, scheduleUpdateCheck is not reached and the bundle stays null, so the
        // next call tries again.
        if (streamSPIBundle.get() == null) {
            load();
            scheduleUpdateCheck();
        }

        return streamSPIBundle.get();
    }

    boolean load() {
        return reloadCurrent(null);
    }

    /**
     * Example: with current version "1.2", a descriptor saying "1.2" returns false without loading
     * anything, while "1.3" loads and installs the new build. A null bundle or a null current
     * version always loads.
     */
    boolean reloadCurrent(StreamSPIBundle currentSPIBundle) {
        SPIBuild spiBuild = spiResourceProvider.getSpiBuild();

        String currentVersion = null;

        if (currentSPIBundle != null) {
            currentVersion = currentSPIBundle.getVersion();
        }

        // The && short-circuits, so jars are fetched only when the version differs. A descriptor
        // without a version differs from any non-null current version.
        return (currentVersion == null || !Objects.equals(spiBuild.getVersion(), currentVersion))
            && handleVersionChange(currentSPIBundle, spiBuild, currentVersion);
    }

    private boolean handleVersionChange(StreamSPIBundle currentSPIBundle, SPIBuild spiBuild, String currentVersion) {
        LOG.info("Service provider version {} detected ", spiBuild.getVersion());

        // The new implementation is fully loaded before the swap, outside any lock.
        StreamSPI streamSPI = spiResourceProvider.load(spiBuild);

        // Installs the new bundle only if the stored bundle is still the one this check started
        // from. Otherwise the freshly loaded instance is dropped and false is returned.
        if (streamSPIBundle.compareAndSet(currentSPIBundle, new StreamSPIBundle(streamSPI, spiBuild.getVersion()))) {
             logVersionChange(currentVersion, spiBuild.getVersion());
            return true;
        }

        return false;
    }

    private void logVersionChange(String oldVersion, String newVersion) {
        if (oldVersion == null) {
            LOG.info("Loaded service provider: {} ", newVersion);
        } else {
            LOG.info("Updating service provider: {} -> {} ", oldVersion, newVersion);
        }
    }

    private void tryToReloadCurrent() {
        try {
            // Passes the bundle seen now, which becomes the expected value for the later
            // compare-and-set.
            reloadCurrent(streamSPIBundle.get());
        } catch (Exception e) {
            LOG.error("Unable to reload spi", e);
        }
    }

    void scheduleUpdateCheck() {
        // The fixed delay counts from the end of each check, so a slow download pushes back the
        // next check instead of overlapping it.
        this.updateService.scheduleWithFixedDelay(this::tryToReloadCurrent, RELOAD_INTERVAL_MIN, RELOAD_INTERVAL_MIN, TimeUnit.MINUTES);
    }

    private interface Loader {
        Class load(String className) throws ClassNotFoundException;
    }

    /**
     * Same in-order fallback as the provider's helper: the first loader that finds the class wins,
     * and ClassNotFoundException is thrown only when all fail.
     */
    private Class load(String className, Loader... loaders) throws ClassNotFoundException {
        for (Loader loader : loaders) {
            try {
                LOG.trace("Load class '{}' from loader '{}'", className, loader);
                return loader.load(className);
            } catch (ClassNotFoundException ignored) {
                LOG.trace("Class '{}' not found in class loader '{}'", className, loader);
            }
        }
        throw new ClassNotFoundException(className);
    }

    /**
     * Builds the same isolated class loader as SPIResourceProvider.load, but without a stream
     * handler factory, and lets reflective failures propagate unwrapped.
     */
    StreamSPI loadFromURL(URL[] urls) throws Exception {
        ClassLoader parent = SPILoader.class.getClassLoader();
        URLClassLoader loader = new URLClassLoader(urls, null) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                // logging classes come from the parent first so the host's logging setup is shared
                if (name.startsWith("org.slf4j")) {
                    return load(name, c -> parent.loadClass(c), c -> super.findClass(c));
                } else {
                    return load(name, c -> super.findClass(c), c -> parent.loadClass(c));
                }
            }
        };

        Class<?> sp = loader.loadClass(SP_CLASS);

        return (StreamSPI) sp.newInstance();
    }

    /**
     * Pairs an instance with the version it was loaded from. Instances are compared by identity
     * elsewhere, so every load yields a new bundle.
     */
    static class StreamSPIBundle {

        private final StreamSPI streamSPI;
        private final String version;

        public StreamSPIBundle(StreamSPI streamSPI, String version) {
            this.streamSPI = streamSPI;
            this.version = version;
        }

        public StreamSPI getStreamSPI() {
            return streamSPI;
        }

        public String getVersion() {
            return version;
        }
    }
}
