/*
 * Base for sources of SPI implementations: a subclass supplies the build descriptor and local URLs
 * for its jars, and load turns them into a live StreamSPI. load builds an isolated URLClassLoader
 * over those URLs, loads the fixed class name SP_CLASS from it and instantiates it through its
 * no-argument constructor. Subclasses share getTempDir for the jars they copy.
 */
package com.lanritec.fnx.stream.spi.loader;

import com.lanritec.fnx.stream.spi.SPILoader;
import com.lanritec.fnx.stream.spi.StreamSPI;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SPIResourceProvider {
    private static final Logger LOG = LoggerFactory.getLogger(SPIResourceProvider.class);

    private static final String SP_CLASS = "com.lanritec.fnx.stream.spi.impl.StreamSP";

    public abstract SPIBuild getSpiBuild();

    public StreamSPI load(SPIBuild spiBuild) {
        try {
            ClassLoader parent = SPILoader.class.getClassLoader();
            URL[] urls = getResourceURLs(spiBuild);
            // A null parent leaves only the bootstrap loader above this one, so host classes are
            // reached only through the explicit fallback to parent in findClass. The stream
            // handler factory comes from the subclass and may be null.
            URLClassLoader loader = new URLClassLoader(urls, null, getStreamHandlerFactory()) {
                @Override
                protected Class<?> findClass(String name) throws ClassNotFoundException {
                    // logging classes come from the parent first so the host's logging setup is shared
                    if (name.startsWith("org.slf4j")) {
                        return load(name, c -> parent.loadClass(c), c -> super.findClass(c));
                    } else {
                        // Other classes come from the jars first and fall back to the host loader
                        // only when missing, so the implementation's own copies of libraries take
                        // precedence.
                        return load(name, c -> super.findClass(c), c -> parent.loadClass(c));
                    }
                }
            };

            Class<?> sp = loader.loadClass(SP_CLASS);

            // newInstance needs an accessible no-argument constructor. The cast throws an uncaught
            // ClassCastException if the loaded class is not a StreamSPI as seen by the host
            // loader.
            return (StreamSPI) sp.newInstance();
        } catch (IOException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // I/O and reflective failures are wrapped, so callers handle a single unchecked
            // exception type.
            throw new IllegalStateException("Can't load service provider", e);
        }

    }

    abstract URL[] getResourceURLs(SPIBuild spiBuild) throws IOException;

    protected URLStreamHandlerFactory getStreamHandlerFactory(){
        return null;
    }

    static File getTempDir() {
        // The "stream.tmp.dir" system property sets the location. mkdir creates only the last
        // directory, so a missing parent directory leads to the null fallback.
        String tmpDir = System.getProperty("stream.tmp.dir");

        if (tmpDir != null) {
            File configuredTmpDir = new File(tmpDir);

            if (configuredTmpDir.exists() || configuredTmpDir.mkdir()) {
                return configuredTmpDir;
            }
        }
        // Null makes File.createTempFile use the platform default temp directory.
        return null;
    }

    private interface Loader {
        Class load(String className) throws ClassNotFoundException;
    }

    /**
     * Tries the loaders in the given order and returns the first class found, throwing
     * ClassNotFoundException only after every loader has failed.
     */
    private static Class load(String className, Loader... loaders) throws ClassNotFoundException {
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
}
