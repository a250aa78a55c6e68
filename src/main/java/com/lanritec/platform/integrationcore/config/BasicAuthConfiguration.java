/*
 * Basic credentials: the name-based base keeps user, password and host, and this class adds the
 * realm and a preemptive flag.
 */
package com.lanritec.platform.integrationcore.config;

/**
 * HTTP Basic authentication: a user name and password for a host and realm, sent at once
 * (preemptively) or when the server asks for them.
 */
public class BasicAuthConfiguration extends NameBasedAuthConfiguration {

    public static final String SCHEME = "Basic";

    private final String realm;
    /**
     * False by default, so credentials are sent preemptively only after setPreemptive(true).
     */
    private boolean preemptive;

    /**
     * Leaves host and realm null; a null realm stands for any realm.
     */
    public BasicAuthConfiguration(String userName, String password) {
        this(userName, password, null, null);
    }

    public BasicAuthConfiguration(String userName, String password, String hostName, String realm) {
        super(SCHEME, userName, password, hostName);
        this.realm = realm;
    }

    /**
     * @return the realm the credentials are for; null for any realm
     */
    public String getDomain() {
        return realm;
    }

    public boolean getPreemptive() {
        return preemptive;
    }

    public void setPreemptive(boolean preemptive) {
        this.preemptive = preemptive;
    }
}
