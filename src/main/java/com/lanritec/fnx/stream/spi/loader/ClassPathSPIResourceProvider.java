/*
 * Reads an SPI build descriptor and its implementation jars from the application classpath. The
 * URI's host acts as the resource folder, and its path names the descriptor. getSpiBuild parses
 * the descriptor. getResourceURLs, called from the inherited load, copies each listed jar out of
 * the classpath into a temp file so that a URLClassLoader can open it by file URL.
 */
package com.lanritec.fnx.stream.spi.loader;

import com.lanritec.fnx.stream.spi.SPILoader;
import com.lanritec.fnx.stream.spi.StreamSPI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

public class ClassPathSPIResourceProvider extends SPIResourceProvider {
    private final String resourceHost;
    private final URI resourceUri;

    public ClassPathSPIResourceProvider(URI resourceUri) {
        resourceHost = resourceUri.getHost();
        this.resourceUri = resourceUri;
    }

    @Override
    public SPIBuild getSpiBuild() {
        return loadSPIBuild(this.resourceUri.getPath());
    }

    private InputStream getResourceInputStream(String path) {
        // Host and path are joined as they are, so a URI with host "spi" and path "/build.json"
        // gives the resource "spi/build.json", and the path's leading slash supplies the
        // separator.
        String resourcePath = resourceHost + path;
        InputStream spiBuildInputStream = SPILoader.class.getClassLoader().getResourceAsStream(resourcePath);
        if (spiBuildInputStream == null) {
            throw new IllegalArgumentException(String.format("SPI resource '%s' doesn't exist.", resourcePath));
        }
        return spiBuildInputStream;
    }

    private SPIBuild loadSPIBuild(String path) {
        InputStream spiBuildInputStream = getResourceInputStream(path);

        // "\\A" as delimiter reads the whole stream as a single token
        try (Scanner s = new Scanner(spiBuildInputStream, StandardCharsets.UTF_8.name())) {
            // An empty stream yields "", which the parser turns into a build whose fields are all
            // null.
            String spi = s.useDelimiter("\\A").hasNext() ? s.next() : "";
            return SPIBuild.get(spi);
        }
    }

    @Override
    protected URL[] getResourceURLs(SPIBuild spiBuild) throws IOException {
        URL[] urls = new URL[spiBuild.getImplementation().size()];
        for (int i = 0; i < spiBuild.getImplementation().size(); i++) {
            urls[i] = getResourceURL(spiBuild.getImplementation().get(i));
        }
        return urls;
    }

    private URL getResourceURL(String name) throws IOException {
        // Each jar gets a fresh temp file whose name begins with the jar name. File.createTempFile
        // rejects names shorter than three characters, and a null directory from getTempDir means
        // the platform default temp directory.
        File file = File.createTempFile(name, null, getTempDir());
        // Jars are looked up as host + "/" + name, e.g. "spi/impl.jar". REPLACE_EXISTING is needed
        // because createTempFile has already created the empty target file.
        Files.copy(StreamSPI.class.getClassLoader().getResourceAsStream(resourceHost + "/" + name), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file.toURI().toURL();
    }
}
