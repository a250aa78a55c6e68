/*
 * Contract for managing certificates in the platform trust store. It adds certificates from a
 * source, deletes them or changes their status by alias, lists them by alias, and sends expiry
 * notifications through a PublicAPI handle. The two boolean options of the add call have no names
 * here.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.security.cert.Certificate;
import java.util.Collection;

public abstract interface CertificateUtils
{
  public static final String VERSION = ModuleVersion.register("$Id: CertificateUtils.java 138083 2016-12-06 05:53:03Z SamQuinn $");

  public abstract void addCertificatesToPlatformTrustStore(String source, boolean firstOption, boolean secondOption);

  public abstract void deleteCertificate(String alias);

  public abstract String changeCertificateStatus(String alias, String status);

  public abstract Collection<? extends Certificate> getCerificatesFromPlatformTrustStore(String alias);

  public abstract void sendCertificateExpirationNotification(PublicAPI tools);
}
