/*
 * Decides per request whether acknowledgement is used: the request must ask for it and the global
 * configuration toggle must be on, so switching the setting off disables acknowledgement for every
 * request.
 */
package com.lanritec.platform.remoteexecution.internal.management;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.remoteexecution.internal.RequestMessage;

import javax.inject.Inject;

public class AcknowledgeSwitch {


    private static final String VERSION = ModuleVersion.register("$Id$");
    private REConfiguration config;

    @Inject
    public AcknowledgeSwitch(REConfiguration config) {
        this.config = config;
    }

    public boolean isAcknowledgeEnabled(RequestMessage requestMessage) {
        return requestMessage.requiresAcknowledgement() && config.isAcknowledgementEnabled(); //acknowledgement can always be disabled via configuration
    }

}
