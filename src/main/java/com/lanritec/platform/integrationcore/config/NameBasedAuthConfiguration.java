/*
 * Shared holder for user name, password and host, all fixed at construction; subclasses pass their
 * scheme name up to AuthConfiguration.
 */
package com.lanritec.platform.integrationcore.config;

/**
 * Credentials given as a user name and password, for a host.
 */
public abstract class NameBasedAuthConfiguration extends AuthConfiguration {

    private final String userName;
    private final String password;
    private final String hostName;

    protected NameBasedAuthConfiguration(String scheme, String userName, String password, String hostName) {
        super(scheme);
        this.userName = userName;
        this.password = password;
        this.hostName = hostName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getHostName() {
        return hostName;
    }

    /**
     * The simple class name shows the concrete type, e.g. BasicAuthConfiguration{scheme=Basic,
     * user=u1, host=null} when no host was given.
     */
    @Override
    public String toString() {
        // the password is never shown
        return getClass().getSimpleName() + "{scheme=" + getScheme() + ", user=" + userName + ", host=" + hostName + '}';
    }
}
