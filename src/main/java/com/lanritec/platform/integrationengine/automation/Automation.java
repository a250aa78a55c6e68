/*
 * Contract of one automation: execute gets the caller's tools and parameters and returns a
 * parameter page, which the e-mail automations return even after recording an error.
 */
package com.lanritec.platform.integrationengine.automation;

import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * A platform automation: runs with the parameters it is given in the caller's context and
 * returns the parameter page with its results; errors are added to the context (see
 * AutomationUtils) rather than thrown.
 */
public interface Automation {

    ParameterPage execute(PublicAPI tools, ParameterPage parameterPage);
}
