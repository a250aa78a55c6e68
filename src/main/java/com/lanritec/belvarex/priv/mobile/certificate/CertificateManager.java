package com.lanritec.belvarex.priv.mobile.certificate;

import com.lanritec.belvarex.pub.PRException;

/**
 * Certificate manager main suppose to remove certificate
 */
public interface CertificateManager {

    /**
     * Copyright info
     */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Ltd.";

    /**
     * Version info
     */
    public static final String VERSION   = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: CertificateManager.java 0 2019-10-10 14:59:47Z - $");

    /**
     * Remove certificate . Before remove prior checks it is no references to certificate exists.
     * Checks result is returned is result object.
     * If no App references (instances) certificate was removed irrespectively of its usages
     *
     * @param ruleName Certificate rule name
     * @return operation result wrapper
     * @throws com.lanritec.belvarex.pub.PRException
     */
    public OperationResult removeCertificateSet(String ruleName) throws PRException;

}
