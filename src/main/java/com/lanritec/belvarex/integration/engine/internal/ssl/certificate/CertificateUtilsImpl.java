/*
 * Implements CertificateUtils for a rule's PublicAPI. Each trust store and notification member
 * throws the UnsupportedOperationException that missing builds, always with the same message.
 */
package com.lanritec.belvarex.integration.engine.internal.ssl.certificate;

import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.CertificateUtils;

import java.security.cert.Certificate;
import java.util.Collection;

/**
 * Certificate utilities of a rule's public API over the platform trust store. The trust store's
 * records and the expiration notification are kept by classes no part of this version holds, so
 * each member fails naming that.
 */
public class CertificateUtilsImpl implements CertificateUtils
{
	private final PublicAPI mTools;

	public CertificateUtilsImpl(PublicAPI aTools)
	{
		mTools = aTools;
	}

	/**
	 * A new exception is built on each call, so each throw carries a stack trace through the
	 * member that called it.
	 */
	private static UnsupportedOperationException missing()
	{
		return new UnsupportedOperationException("The platform trust store: no part of this version holds it");
	}

	public void addCertificatesToPlatformTrustStore(String aSource, boolean aFirstOption, boolean aSecondOption)
	{
		throw missing();
	}

	public void deleteCertificate(String aAlias)
	{
		throw missing();
	}

	public String changeCertificateStatus(String aAlias, String aStatus)
	{
		throw missing();
	}

	public Collection<? extends Certificate> getCerificatesFromPlatformTrustStore(String aAlias)
	{
		throw missing();
	}

	public void sendCertificateExpirationNotification(PublicAPI aTools)
	{
		throw missing();
	}
}
