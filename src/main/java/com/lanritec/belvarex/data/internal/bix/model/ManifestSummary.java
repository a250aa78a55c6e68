/*
 * Carries the result of building a manifest: an error flag and its message. Both are fixed in the
 * constructor and only read afterwards.
 */
package com.lanritec.belvarex.data.internal.bix.model;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ManifestSummary {
    private static final String VERSION = ModuleVersion.register("$Id: ManifestSummary.java 196736 2016-06-09 06:36:38Z AlexMorgan $");

    private static final LogHelper oLog = new LogHelper(ManifestSummary.class);

    // error during manifest creation
    private boolean manifestError = false;

    // error message
    private String manifestErrorMessage = null;

    /**
     * The message is stored as given and is not checked against the flag, so either one can be set
     * without the other.
     */
    public ManifestSummary(boolean aManifestError, String aManifestErrMsg) {
        super();
        this.manifestError = aManifestError;
        this.manifestErrorMessage = aManifestErrMsg;
    }

    public boolean isManifestError() {
        return manifestError;
    }

    public String getManifestErrorMessage() {
        return manifestErrorMessage;
    }

}
