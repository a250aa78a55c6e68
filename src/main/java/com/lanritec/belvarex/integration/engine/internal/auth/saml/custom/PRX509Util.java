/*
 * Turns raw certificate bytes into java.security certificates for the SAML handlers. Any
 * CertificateException is wrapped in PRRuntimeException, so callers only handle one unchecked
 * failure type.
 */
package com.lanritec.belvarex.integration.engine.internal.auth.saml.custom;

import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;

/**
 * X.509 certificate decoding of the SAML handlers (certificates of an identity provider's
 * ds:X509Certificate elements).
 */
public final class PRX509Util
{
  private PRX509Util()
  {
  }

  /** The certificates of DER or PEM encoded certificate data (one or a sequence). */
  public static Collection<? extends java.security.cert.Certificate> decodeCertificate(byte[] aData)
  {
    try {
      // generateCertificates reads every certificate in the stream, so a chain or a PEM bundle
      // comes back as several entries. A new X.509 factory is obtained on each call. A null array
      // throws before any decoding starts.
      return CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(aData));
    }
    catch (CertificateException e) {
      throw new PRRuntimeException("Unable to decode X.509 certificate", e);
    }
  }
}
