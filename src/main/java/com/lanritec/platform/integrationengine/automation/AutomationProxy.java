/*
 * Declares one operation that runs an IAutomation, such as a constant of the AutomationResource
 * enums, against a parameter page and PublicAPI, and returns a parameter page.
 */
package com.lanritec.platform.integrationengine.automation;

import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Executes an automation defined in the AutomationResource class.
 */
public interface AutomationProxy {
    public final static String VERSION = "$Id: AutomationProxy.java 0 2019-10-10 14:59:57Z - $";
    public final static String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";

    public ParameterPage executeAutomation(IAutomation automation, ParameterPage parameters, PublicAPI tools);
}
