/*
 * Static helpers for WS-Security. getCrypto wraps a KeyStore in a WSS4J Merlin crypto, and
 * isSecurityHandlerType tests which handler type a WS-Security profile page names. The class
 * cannot be instantiated and keeps no state beyond its registered module version string.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import com.lanritec.belvarex.integration.engine.internal.services.soap.security.SOAPSecurityConstants;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.security.KeyStore;

import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.Merlin;

/**
 * Security helpers of the integration engine for WS-Security and SAML processing.
 */
public final class SecurityUtils
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private SecurityUtils()
    {
    }

    /**
     * The WSS4J crypto over a key store of the system (a truststore, say): signatures are verified
     * against its certificates, and its keys sign where it holds private keys.
     */
    public static Crypto getCrypto(KeyStore aKeyStore)
    {
        Merlin crypto = new Merlin();
        crypto.setKeyStore(aKeyStore);
        // The same store serves as both key store and trust store, so it supplies the signing keys
        // and also the certificates used to check others' signatures.
        crypto.setTrustStore(aKeyStore);
        return crypto;
    }

    /**
     * Whether a WS-Security profile hands its inbound messages to the security handler of the given
     * type (its pySecurityHandlerType names the type) rather than to the XWSS processor.
     */
    public static boolean isSecurityHandlerType(ClipboardPage aWssProfilePage, SOAPSecurityConstants.HandlerType aHandlerType)
    {
        // A null profile page gives false. Otherwise the enum constant's name is compared,
        // ignoring case, with pySecurityHandlerType, so a missing or differently spelled value
        // also gives false.
        return aWssProfilePage != null && aHandlerType.name().equalsIgnoreCase(aWssProfilePage.getString("pySecurityHandlerType"));
    }
}
