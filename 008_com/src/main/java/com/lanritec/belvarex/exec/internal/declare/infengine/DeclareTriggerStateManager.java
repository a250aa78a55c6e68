package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.priv.declare.IDeclareTriggerRequest;
import com.lanritec.belvarex.priv.declare.IDeclareTriggerRequestBuilder;
import com.lanritec.belvarex.priv.declare.IDeclareTriggerResponse;

import java.util.List;

/**
 * Enables and disables Declare Triggers through request and response objects.
 */
public interface DeclareTriggerStateManager {

    String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";
    String VERSION = "$Id:$";

    /**
     * Builder to contruct request to disable or enable triggers.
     * @return the request builder
     */
    IDeclareTriggerRequestBuilder getDeclareTriggerRequestBuilder();

    /**
     * Enable the Declare Triggers. Pass on the list of Incoming Declare Triggers to enable.
     *
     * @param enableDeclareTriggerRequest - Request Object
     * @return - Response object for the enabled Declare triggers
     */
    IDeclareTriggerResponse enableDeclareTriggers(IDeclareTriggerRequest enableDeclareTriggerRequest);


    /**
     * Disable the Declare Triggers. Pass on the list of Incoming Declare Triggers to disable.
     *
     * @param disableDeclareTriggerRequest - Request Object
     * @return - Response object for the disabled Declare triggers
     */

    IDeclareTriggerResponse disableDeclareTriggers(IDeclareTriggerRequest disableDeclareTriggerRequest);


    /**
     * Returns the names of disabled triggers for the given class.
     */
    List<String> getDisabledTriggersForClass(String className);
}
