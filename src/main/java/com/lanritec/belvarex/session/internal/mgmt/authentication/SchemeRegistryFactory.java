/*
 * Declares how authentication schemes are built from a parameter map, stored under a name and
 * fetched back by that name. createScheme only builds, registerScheme only stores, and
 * createAndRegisterScheme does both in one call. forceClearRegistry discards what has been stored.
 */
package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;

import java.util.Map;

/**
 * Used to retrieve the Authentication Scheme Instances based on the authentication
 * service name.
 * 
 */
public interface SchemeRegistryFactory {
    /**
     * Interface constants are implicitly public static final, so this registration value is
     * visible to every implementer.
     */
    static final String VERSION = ModuleVersion.register("$Id: $");

    /**
     * Create the scheme and register it if it doesnt exist.
     * 
     * @param aAuth - Authentication
     * @param aSchemeParams - Parameters to create the scheme instance
     * @return
     */
    public IAuthenticationScheme createAndRegisterScheme(IAuthentication aAuth,
            Map<String,String> aSchemeParams);

    /**
     * Clears the scheme registry if populated.
     */
    public void forceClearRegistry();

    /**
     * Registers the scheme with the scheme name
     * @param aSchemeName
     * @param  aScheme
     */
    public void registerScheme(String aSchemeName, IAuthenticationScheme aScheme);

    /**
     * Get the scheme from Scheme registry 
     * @param aSchemeName
     * @return
     */
    public IAuthenticationScheme getScheme(String aSchemeName);

    /**
     * Creates the scheme based on the service name.
     * @param aAuth
     * @param aSchemeParams
     * @return
     */
    public IAuthenticationScheme createScheme(IAuthentication aAuth,Map<String,String> aSchemeParams);
}
