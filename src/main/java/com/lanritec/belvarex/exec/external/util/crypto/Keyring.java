package com.lanritec.belvarex.exec.external.util.crypto;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * Plug-in point that turns an authorization id and type into the key and file settings the
 * encryption code reads.
 */
public interface Keyring
{
	public static final String VERSION = ModuleVersion.register("$Id: Keyring.java 28680 2012-06-04 11:39:03Z AlexMorgan $");

/**
 * The interface Keyring allows the customer to provide implementation to
 * read in the data that they want written encryption section of config files
 * 
 * Use the supplied authorization Id/name and authorization type to read in
 * the authinfo and pass on as a map (keys and values). The keys that we
 * recognize and need to call existing implementations are:
 * 
 * ppre.user.profileName - optional ppre.password.profileName - optional
 * ppre.key.masterFile - for RSA
 * ppre.key.privateKeyFile - for RSA ppre.key.publicKeyFile - for RSA
 * ppre.key.keyFile - for 3DES and DES
 */

    public Map getAuthorizationInfo(String authorizationId, String authorizationType);
}
