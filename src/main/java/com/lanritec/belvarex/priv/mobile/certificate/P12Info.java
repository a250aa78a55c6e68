/*
 * Holds what a .p12 extraction reports about one certificate, on top of the expiration date and
 * error code kept by BaseInfo. Fields are package-visible and set through plain setters, so an
 * unset string or modulus stays null and iosDevelopmentEnv stays false. toString renders a short
 * text report.
 */
package com.lanritec.belvarex.priv.mobile.certificate;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Certificate Info.
 *
 */
public class P12Info extends BaseInfo {
	/**
	 * Copyright Info
	 */
	public static final String COPYRIGHT    = "Copyright (c) 2015  Example Vendor Ltd.";
	
	/**
	 * Version Info
	 */
	public static final String VERSION      = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: P12Info.java 0 2019-10-10 14:59:47Z - $");
	
	
	String iosBundleId;
	
	boolean iosDevelopmentEnv;

	String iosTeamId;
	
	/**
	 * String representation of certificate subject X500Principal
	 */
	String subject;

	/**
	 * String representation of certificate issuer X500Principal
	 */
	String issuer;

    /**
     * Certificate alias in source key store
     */


    String certificateAlias;


	/**
	 * Kept as a BigInteger so it can be compared by value, for example against the moduli a
	 * ProvisioningInfo collects and checks through hasModulus.
	 */
	BigInteger publicKeyModulus;


    public P12Info() {
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}
	
	public String getCertificateAlias() {
        return certificateAlias;
    }

    public void setCertificateAlias(String certificateAlias) {
        this.certificateAlias = certificateAlias;
    }

	public BigInteger getPublicKeyModulus() {
		return publicKeyModulus;
	}

	public void setPublicKeyModulus(BigInteger publicKeyModulus) {
		this.publicKeyModulus = publicKeyModulus;
	}

	public String getIosTeamId() {
		return iosTeamId;
	}

	public void setIosTeamId(String aTeamId) {
		this.iosTeamId = aTeamId;
	}

	public boolean isIosDevelopmentEnv() {
		return iosDevelopmentEnv;
	}

	public void setIosDevelopmentEnv(boolean envDev) {
		this.iosDevelopmentEnv = envDev;
	}

	public String getIosBundleId() {
		return iosBundleId;
	}

	public void setIosBundleId(String aBundleId) {
		this.iosBundleId = aBundleId;
	}

	/**
	 * Prints only the expiration date, subject, issuer and alias; the iOS fields and modulus are
	 * left out. Null values print as empty text, so a missing issuer yields the line "Issuer: ".
	 */
	@Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("Certificate Info\n");
        buff.append("================\n");
        buff.append("Expiration Date: ").append(formatter( getExpirationDate())).append("\n");
        buff.append("Subject: ").append(nvl(subject)).append("\n");

        buff.append("Issuer: ").append(nvl(issuer)).append("\n");

        buff.append("Alias: ").append(nvl(certificateAlias)).append("\n");

        return buff.toString();
    }

    private String nvl(String value) {
        return value == null ? "" : value;
    }

    /**
     * Builds a new SimpleDateFormat per call, since that class is not thread-safe; it uses the
     * default time zone, so the printed day can differ from the UTC day of the same instant.
     */
    private static String formatter(Date dt) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dt != null ? dateFormat.format(dt) : "";
    }


}
