/*
 * Reports fixed adapter capabilities to CCI clients through the ResourceAdapterMetaData contract.
 * Every getter returns a field set at declaration, and no method changes those fields, so each
 * instance gives the same answers.
 */
package com.lanritec.belvarex.ra.cci;

import javax.resource.cci.ResourceAdapterMetaData;

/**
 * This class provides information about the capabilities and vendor information for the BelvaRex Adapter
 */
public class PRAdapterMetadata implements ResourceAdapterMetaData {

    private static final String VERSION = "$Id: PRAdapterMetadata.java 0 2024-03-15 20:42:05Z - $";
    private String mVersion = "1.0";
    private String mVendorName = "Pegasystems, Inc.";
    private String mShortDescription = "Restricted Operations Adapter";
    private String mSpecVersion = "1.0";
    private String mAdapterName = "PRAdapter";
    /**
     * getInteractionSpecsSupported returns this array itself, not a copy.
     */
    private String[] mInterSpecs = { "com.lanritec.belvarex.cci.PRInteractionSpecImpl" };

    public String getAdapterVersion () {
        return mVersion;
    }

    public String getAdapterVendorName () {
        return mVendorName;
    }

    public String getAdapterName () {
        return mAdapterName;
    }

    public String getAdapterShortDescription () {
        return mShortDescription;
    }

    public String getSpecVersion () {
        return mSpecVersion;
    }

    public String[] getInteractionSpecsSupported () {
        return mInterSpecs;
    }

    /**
     * Only the execute(spec, input) form is advertised as supported. Execute with both input and
     * output records is reported as unsupported, and so is local transaction demarcation.
     */
    public boolean supportsExecuteWithInputAndOutputRecord () {
        return false;
    }

    public boolean supportsExecuteWithInputRecordOnly () {
        return true;
    }

    public boolean supportsLocalTransactionDemarcation () {
        return false;
    }

}
