/*
 * Builds a proxy configuration without credentials from the JVM's HTTP proxy system properties.
 * getInstance reads them anew on each call, so later property changes take effect.
 */
package com.lanritec.platform.integrationcore.config;

/**
 * The JVM's default HTTP proxy: the system properties "http.proxyHost" and "http.proxyPort", with the
 * hosts that bypass it in "http.nonProxyHosts" (the JVM uses that one list for HTTP and HTTPS).
 */
public class SystemDefaultProxyConfigurationHTTP extends ProxyConfiguration {

    private SystemDefaultProxyConfigurationHTTP(String hostName, Integer port, String nonProxyHosts) {
        super(hostName, port, null, null, nonProxyHosts);
    }

    /**
     * Reads the system properties on each call.
     *
     * @return the default proxy, or null if no http.proxyHost is set
     */
    public static ProxyConfiguration getInstance() {
        String host = System.getProperty("http.proxyHost");
        if (host == null || host.trim().isEmpty()) {
            return null;
        }
        // Integer.getInteger falls back to 80 when http.proxyPort is unset or not a number; a
        // value of 'abc', for example, gives 80.
        Integer port = Integer.getInteger("http.proxyPort", 80);
        return new SystemDefaultProxyConfigurationHTTP(host.trim(), port, System.getProperty("http.nonProxyHosts"));
    }
}
