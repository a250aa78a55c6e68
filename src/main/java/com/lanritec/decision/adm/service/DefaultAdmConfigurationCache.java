package com.lanritec.decision.adm.service;

import com.lanritec.decision.adm.configuration.AdmConfigurationCache;
import com.lanritec.decision.adm.configuration.AdmServiceConfiguration;

public class DefaultAdmConfigurationCache implements AdmConfigurationCache {

    // volatile is the only one fairly low-overhead way to ensure that calls to getServiceConfiguration are not
    // re-ordered against those to updateAdmConfiguration.
    private volatile AdmServiceConfiguration admServiceConfiguration;

    /**
     * Package-private so only code in this package can replace the configuration; the volatile
     * write makes it visible to all readers.
     */
    void updateAdmConfiguration(AdmServiceConfiguration admServiceConfiguration) {
        this.admServiceConfiguration = admServiceConfiguration;
    }

    @Override
    public AdmServiceConfiguration getServiceConfiguration() {
        // Reading before the first update fails fast instead of returning null.
        if (admServiceConfiguration == null) {
            throw new IllegalStateException("Configuration cache not initialized");
        }
        return admServiceConfiguration;
    }
}
