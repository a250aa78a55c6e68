/*
 * Proxy settings: host, port and optional credentials go to the name-based base. The bypass list
 * is parsed once in the constructor into compiled, lower-cased patterns. appliesToHost lower-cases
 * the target and answers false on the first pattern that matches the whole name.
 */
package com.lanritec.platform.integrationcore.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A proxy that connections go through: its host and port, the credentials it asks for, and the
 * hosts reached without it. Those hosts are given as Java's {@code http.nonProxyHosts} gives
 * them: names separated by '|' (or ','), each of which may start or end with a '*'.
 */
public class ProxyConfiguration extends NameBasedAuthConfiguration {

    public static final String SCHEME = "Proxy";

    private final Integer port;
    private final List<Pattern> nonProxyHosts;

    public ProxyConfiguration(String hostName, Integer port) {
        this(hostName, port, null, null, null);
    }

    public ProxyConfiguration(String hostName, Integer port, String userName, String password, String nonProxyHosts) {
        super(SCHEME, userName, password, hostName);
        this.port = port;
        this.nonProxyHosts = parse(nonProxyHosts);
    }

    /**
     * Splits on '|' or ',', then trims, lower-cases and drops empty entries. Each '*' closes the
     * quoted literal, adds '.*' and reopens the quote. So '*.example.com' compiles to
     * \Q\E.*\Q.example.com\E, which matches 'a.example.com' but not 'example.com'.
     */
    private static List<Pattern> parse(String nonProxyHosts) {
        // Null or blank input gives an empty list, so appliesToHost returns true for every host.
        if (nonProxyHosts == null || nonProxyHosts.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<Pattern> patterns = new ArrayList<>();
        for (String host : nonProxyHosts.split("[|,]")) {
            String pattern = host.trim().toLowerCase(Locale.ROOT);
            if (!pattern.isEmpty()) {
                patterns.add(Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q")));
            }
        }
        return Collections.unmodifiableList(patterns);
    }

    /**
     * @return the proxy's port; null when not given
     */
    public Integer getPort() {
        return port;
    }

    /**
     * @return false when the host is one of the hosts reached without the proxy
     */
    public boolean appliesToHost(String targetHost) {
        // With no target host the proxy is used.
        if (targetHost == null) {
            return true;
        }
        String host = targetHost.trim().toLowerCase(Locale.ROOT);
        for (Pattern pattern : nonProxyHosts) {
            // matches() needs the whole host to fit, so an entry 'local' without a star does not
            // bypass 'localhost'.
            if (pattern.matcher(host).matches()) {
                return false;
            }
        }
        return true;
    }
}
