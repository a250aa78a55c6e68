/*
 * Combines several X509TrustManager objects. Each check tries them in list order and succeeds at
 * the first that does not throw, while getAcceptedIssuers concatenates their issuer lists.
 * addManagersToCollection hands out the members, so a composite can be merged into another without
 * nesting.
 */
package com.lanritec.belvarex.integration.engine.internal.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * The trust managers of several trust stores (a connector's own, the global trust store, the
 * JRE's) as one, for the SSL contexts that SSLUtils builds: a chain is trusted when any of them
 * trusts it, and the accepted issuers are those of all of them.
 */
public class CompositeX509TrustManager implements X509TrustManager
{
    private final List<X509TrustManager> mManagers;

    public CompositeX509TrustManager(Collection<X509TrustManager> aManagers)
    {
        mManagers = new ArrayList<X509TrustManager>(aManagers);
    }

    /** Adds the trust managers this one is made of to the collection (to flatten composites). */
    public void addManagersToCollection(Collection<X509TrustManager> aCollection)
    {
        aCollection.addAll(mManagers);
    }

    public void checkClientTrusted(X509Certificate[] aChain, String aAuthType) throws CertificateException
    {
        // Only CertificateException is caught, so any other exception from a member ends the check
        // at once. When every member rejects the chain, the last member's exception is thrown;
        // with no members, a new exception is thrown.
        CertificateException last = null;
        for (X509TrustManager manager : mManagers) {
            try {
                manager.checkClientTrusted(aChain, aAuthType);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last != null ? last : new CertificateException("No trust manager to check the client certificate chain");
    }

    public void checkServerTrusted(X509Certificate[] aChain, String aAuthType) throws CertificateException
    {
        CertificateException last = null;
        for (X509TrustManager manager : mManagers) {
            try {
                manager.checkServerTrusted(aChain, aAuthType);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last != null ? last : new CertificateException("No trust manager to check the server certificate chain");
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        List<X509Certificate> issuers = new ArrayList<X509Certificate>();
        for (X509TrustManager manager : mManagers) {
            X509Certificate[] accepted = manager.getAcceptedIssuers();
            if (accepted != null)
                for (X509Certificate issuer : accepted)
                    issuers.add(issuer);
        }
        // Duplicates across members are kept, and an empty array, never null, is returned when no
        // member lists an issuer.
        return issuers.toArray(new X509Certificate[issuers.size()]);
    }
}
