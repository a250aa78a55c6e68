package com.lanritec.belvarex.priv.mobile.certificate;

import com.lanritec.belvarex.pub.PRException;

/**
 * Certificate manager factory
 *
 */
public abstract class CertificateManagerFactory {

    /**
     * Copyright info
     */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Ltd.";
    /**
     * Version info
     */
    public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion
            .register("$Id: CertificateManagerFactory.java 0 2019-10-10 14:59:47Z - $");
    /**
     * Factory instance
     */
    private static CertificateManagerFactory instance = null;

    /**
     * Creates certificate manager
     *
     * @return certificate manager
     */
    public abstract CertificateManager createCertificateManager();

    /**
     * Returns singleton instance of certificate manager factory
     * @return singleton instance of certificate manager factory
     * @throws PRException
     */
    public static synchronized CertificateManagerFactory getInstance()
            throws PRException {
        // Lazily created once; the synchronized method makes concurrent first calls share a single
        // instance.
        if (instance == null) {
            try {
                String className = "com.lanritec.belvarex.integration.mobile."
                        + "internal.certificate.DefaultCertificateManagerFactory";   

                // Loaded by name through reflection, so the implementation must be on the
                // classpath with a public no-arg constructor, or every call throws.
                instance = (CertificateManagerFactory) Class.forName(className).newInstance();
            } catch (Exception e) {
                // Any reflection failure is wrapped; instance stays null, so the next call tries
                // loading again.
                throw new PRException(
                        "Can't create metadata discoverer factory", e);
            }
        }
        return instance;
    }

}
