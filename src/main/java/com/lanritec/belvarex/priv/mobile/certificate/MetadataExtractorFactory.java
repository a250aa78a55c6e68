package com.lanritec.belvarex.priv.mobile.certificate;

import com.lanritec.belvarex.priv.mobile.pushnotification.MobilePlatform;
import com.lanritec.belvarex.pub.PRException;

/**
 * Service provider interface for metadata extractor factory.
 * 
 */
public abstract class MetadataExtractorFactory {
	
	/**
	 * Copyright Info
	 */
    public static final String COPYRIGHT    = "Copyright (c) 2015  Example Vendor Ltd.";
    
    /**
     * Version Info
     */
    public static final String VERSION      = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: MetadataExtractorFactory.java 0 2019-10-10 14:59:47Z - $");

    /**
     * Creates P12 Extractor.
     * @param platform - target platform
     * @return P12 extractor
     */
    public abstract P12Extractor createP12Extractor(MobilePlatform platform, CertificateUsage usage);

    /**
     * Creates P12 Extractor.
     * @param platform - target platform
     * @param password
     * @return P12 extractor
     */
    public abstract P12Extractor createP12Extractor(MobilePlatform platform, CertificateUsage usage, String password);

    /**
     * Creates Mobile Provision Extractor.
     * @return Mobile Provision Extractor.
     */
    public abstract MobileProvisionExtractor createMobileProvisionExtractor();

    /**
     * Creates Mobile Provision Extractor.
     * @param password
     * @return Mobile Provision Extractor.
     */
    public abstract MobileProvisionExtractor createMobileProvisionExtractor(String password);

    /**
     * Return default instance of metadata discoverer factory
     * @return metadata discoverer factory
     * @throws PRException
     */
    public static synchronized MetadataExtractorFactory getInstance() throws PRException{
        // Created lazily on first call; the method is synchronized so only one factory is ever
        // built and shared.
        if (instance == null) {
            try {
                String className = "com.lanritec.belvarex.integration.mobile."
                    + "internal.certificate.DefaultMetadataExtractorFactory";   

                // The implementation class is resolved by name at runtime and needs a public
                // no-arg constructor; a missing class or constructor surfaces only here.
                instance = (MetadataExtractorFactory) Class.forName(className).newInstance();
            } catch (Exception e) {
                // Every failure, including ClassCastException if the class is not a
                // MetadataExtractorFactory, is wrapped; instance remains null so a later call
                // retries.
                throw new PRException("Can't create metadata discoverer factory", e);
            }
        }
        return instance;
    }
    
    /**
     * Set only by getInstance under its class lock; read outside that method it may still be null.
     */
    private static MetadataExtractorFactory instance = null;

}
