package com.lanritec.belvarex.integration.engine.internal.client.sms;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Used to send SMS messages through Amazon SNS.
 *
 */
public class AmazonSNSSMSSender extends SMSSender{

    private static final String VERSION = ModuleVersion
            .register("$Id$");

    /**
     * Supplies the SNS-backed provider to the generic send and credential-check flow.
     */
    @Override
    public  ISMSProvider createProvider() {
        // Each call returns a new provider, so every send or credential check in the base class
        // gets its own provider instance.
        return new AmazonSNSProvider();
    }

}
