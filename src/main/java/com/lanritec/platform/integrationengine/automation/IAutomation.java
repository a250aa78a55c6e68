package com.lanritec.platform.integrationengine.automation;

/**
 * The key of a platform automation: the constants of the enums of {@link AutomationResource}
 * implement it, and the automation bound to a key runs it.
 */
public interface IAutomation {

    /**
     * @return the automation's name (the enum constant's)
     */
    String name();
}
