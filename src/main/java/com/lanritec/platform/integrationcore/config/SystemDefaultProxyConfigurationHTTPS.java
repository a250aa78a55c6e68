/*
 * Builds a proxy configuration without credentials from the JVM's HTTPS proxy system properties.
 * getInstance reads them anew on each call, so later property changes take effect.
 */
package com.lanritec.platform.integrationcore.config;

/**
 * The JVM's default HTTPS proxy: the system properties "https.proxyHost" and "https.proxyPort", with the
 * hosts that bypass it in "http.nonProxyHosts" (the JVM uses that one list for HTTP and HTTPS).
 */
public class SystemDefaultProxyConfigurationHTTPS extends ProxyConfiguration {

    private SystemDefaultProxyConfigurationHTTPS(String hostName, Integer port, String nonProxyHosts) {
        super(hostName, port, null, null, nonProxyHosts);
    }

    /**
     * Reads the system properties on each call.
     *
     * @return the default proxy, or null if no https.proxyHost is set
     */
    public static ProxyConfiguration getInstance() {
        String host = System.getProperty("https.proxyHost");
        if (host == null || host.trim().isEmpty()) {
            return null;
        }
        // Integer.getInteger falls back to 443 when https.proxyPort is unset or not a number; a
        // value of 'abc', for example, gives 443.
        Integer port = Integer.getInteger("https.proxyPort", 443);
        return new SystemDefaultProxyConfigurationHTTPS(host.trim(), port, System.getProperty("http.nonProxyHosts"));
    }
}
