/*
 * An X509TrustManager whose two checks return without throwing, so every client and server chain
 * passes, and whose accepted-issuer list is always empty.
 */
package com.lanritec.belvarex.integration.engine.internal.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager of the "trust all certificates" choice of SSLUtils.createSSLContext: every
 * certificate chain is accepted (SSLUtils warns that sockets are then open to security threats).
 */
public class TrustAllTrustManager implements X509TrustManager
{
    public void checkClientTrusted(X509Certificate[] aChain, String aAuthType)
    {
    }

    public void checkServerTrusted(X509Certificate[] aChain, String aAuthType)
    {
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }
}
