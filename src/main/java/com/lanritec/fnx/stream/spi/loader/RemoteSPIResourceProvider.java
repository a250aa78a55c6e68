/*
 * Fetches the SPI build descriptor and the implementation jars over URL connections, sending an
 * Authorization header and any extra headers with every request. The builder's URL is first
 * normalised by getServiceUrl to a path ending in "spi/" plus one segment, and the descriptor is
 * read from that URL. Each listed jar is fetched from a child of that URL and copied into a temp
 * file, whose file URL goes to the inherited class loader. A stream handler factory built over
 * this instance is passed to that loader as well.
 */
package com.lanritec.fnx.stream.spi.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteSPIResourceProvider extends SPIResourceProvider {

    private static final String SPI_REQUEST = "spi/";

    /**
     * Matches the whole path, so it must end with "spi/" plus one segment without slashes:
     * "/api/spi/2" matches, while "/api/spi/" and "/api/spi/2/x" do not.
     */
    private static final Pattern RESOURCE_PATH_REGEX = Pattern.compile(".*/" + SPI_REQUEST + "[^/]+");

    private final Map<String, String> headers;
    private final AuthenticationType authenticationType;
    private final Supplier<String> authSupplier;
    private final URL url;
    private final URLStreamHandlerFactory streamHandlerFactory;

    RemoteSPIResourceProvider(RemoteSPIResourceProviderBuilder remoteSPIResourceProviderBuilder) {
        this.headers = RemoteSPIResourceProviderBuilder._access$000(remoteSPIResourceProviderBuilder);
        this.authenticationType = RemoteSPIResourceProviderBuilder._access$100(remoteSPIResourceProviderBuilder);
        this.authSupplier = RemoteSPIResourceProviderBuilder._access$200(remoteSPIResourceProviderBuilder);
        this.url = getServiceUrl(RemoteSPIResourceProviderBuilder._access$300(remoteSPIResourceProviderBuilder));
        // The lambda ignores the protocol and builds a RemoteSPIResourceProviderClosure over this
        // provider for every scheme the class loader asks about.
        streamHandlerFactory = protocol -> new RemoteSPIResourceProviderClosure(this);
    }

    @Override
    public SPIBuild getSpiBuild() {

        try {
            // Goes through getResourceURLConnection so that the descriptor request carries the
            // same auth and extra headers as the jar downloads.
            InputStream spiBuildInputStream = getResourceURLConnection(url).getInputStream();

            // "\\A" as delimiter reads the whole stream as a single token
            try (Scanner s = new Scanner(spiBuildInputStream, StandardCharsets.UTF_8.name())) {
                String spi = s.useDelimiter("\\A").hasNext() ? s.next() : "";
                return SPIBuild.get(spi);
            }
        } catch (IOException e) {
            // Any I/O failure, connection errors included, surfaces as an IllegalArgumentException
            // naming the resolved URL.
            throw new IllegalArgumentException(String.format("Failed to access SPI resource  at '%s'.", url.toString()), e);
        }
    }

    @Override
    protected URLStreamHandlerFactory getStreamHandlerFactory(){
        return this.streamHandlerFactory;
    }

    public static RemoteSPIResourceProviderBuilder builder(URL url) {
        return new RemoteSPIResourceProviderBuilder(url);
    }

    static URL getServiceUrl(URL url) {
        try {
            if (!incompletePath(url)) {
                return url;
            }
            return new URL(url, "spi/2");
        } catch (IOException e) {
            throw new IllegalArgumentException(String.format("Invalid resource URL '%s'.", url.toString()), e);
        }
        
    }

    private static boolean incompletePath(URL url) {
        if (url.getPath() != null) {
            Matcher matcher = RESOURCE_PATH_REGEX.matcher(url.getPath());
            return !matcher.matches();
        }        
        // A null path counts as incomplete, so the URL gets extended.
        return true;
    }

    @Override
    protected URL[] getResourceURLs(SPIBuild spiBuild) throws IOException {
        URL[] urls = new URL[spiBuild.getImplementation().size()];
        String parent = this.url.toString();
        for (int i = 0; i < spiBuild.getImplementation().size(); i++) {
            urls[i] = getResourceLocalUrl(parent, spiBuild.getImplementation().get(i));
        }

        return urls;
    }

    URL getResourceLocalUrl(String parent, String resource) throws IOException {
        // File.createTempFile rejects resource names shorter than three characters, and a null
        // temp dir means the platform default.
        File file = File.createTempFile(resource, null, getTempDir());
        // REPLACE_EXISTING is needed because createTempFile has already made the empty target
        // file.
        Files.copy(getResourceURLConnection(new URL(parent + "/" + resource)).getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file.toURI().toURL();
    }

    URLConnection getResourceURLConnection(URL url) throws IOException {
        URLConnection urlCon = url.openConnection();

        if (this.authenticationType != null) {
            // Sends "<type value> <token>", asking authSupplier for the token on every connection
            // so that a changed token is used on the next request. authSupplier must be non-null
            // whenever a type is set.
            urlCon.setRequestProperty("Authorization", String.format("%s %s", authenticationType.getValue(), authSupplier.get()));
        }
        if (headers != null) {
            // Extra headers are applied after Authorization, and setRequestProperty overwrites, so
            // an "Authorization" entry in headers replaces the computed one.
            headers.forEach(urlCon::setRequestProperty);
        }

        return urlCon;
    }
}
