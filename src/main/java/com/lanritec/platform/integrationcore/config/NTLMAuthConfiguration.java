/*
 * NTLM credentials: the name-based base keeps user, password and host, and this class adds the
 * Windows domain and a switch that picks the JCIFS engine.
 */
package com.lanritec.platform.integrationcore.config;

/**
 * NTLM authentication: a user name and password of a Windows domain, for a host.
 */
public class NTLMAuthConfiguration extends NameBasedAuthConfiguration {

    public static final String SCHEME = "NTLM";

    private final String domain;
    /**
     * False by default, so the HTTP client's own NTLM engine is used unless a caller turns this
     * on.
     */
    private boolean jcifsEnabled;

    public NTLMAuthConfiguration(String userName, String password, String hostName, String domain) {
        super(SCHEME, userName, password, hostName);
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * @return true when the JCIFS NTLM engine is to be used instead of the HTTP client's own (if
     *         the JCIFS library is present)
     */
    public boolean enableJCIFs() {
        return jcifsEnabled;
    }

    public void setEnableJCIFs(boolean enabled) {
        this.jcifsEnabled = enabled;
    }
}
