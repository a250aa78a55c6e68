/*
 * Checks that ConfigFinder finds a configuration file by name and extension through the thread's
 * context class loader. A temporary folder holding customconfig.xml is put on a URLClassLoader
 * that becomes the context loader for the search. The previous loader is restored in the finally
 * block.
 */
package com.lanritec.platform.environment.configuration.internal.bridge;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigFinderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void searchesTheGivenConfigurationFile() throws Exception {
        File config = folder.newFile("customconfig.xml");
        // A minimal XML body gives the file content for the stream that the search opens.
        Files.write(config.toPath(), "<configuration/>".getBytes("UTF-8"));
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(new URL[] { folder.getRoot().toURI().toURL() }, previous)) {
            thread.setContextClassLoader(loader);
            com.lanritec.belvarex.priv.ConfigFinder.ReturnValues result =
                    new ConfigFinder().searchStreamAndInfo("belvarex.test.customconfig", "customconfig", "xml", "test configuration");
            // The stream is closed before the assertion so the file handle is released even when
            // only the URL is checked.
            result.getStream().close();
            assertTrue(result.getURL().toExternalForm().endsWith("/customconfig.xml"));
        } finally {
            // The old loader is restored even on failure, so later tests on this thread do not
            // search the temporary folder.
            thread.setContextClassLoader(previous);
        }
    }
}
