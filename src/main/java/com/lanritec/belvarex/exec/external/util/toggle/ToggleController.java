package com.lanritec.belvarex.exec.external.util.toggle;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Entry point for asking whether a toggle is on, loading it into memory when it is not already
 * there.
 */
public interface ToggleController
{
    String VERSION = ModuleVersion.register("$Id: ToggleController.java 207693 2016-08-11 23:17:59Z ChrisParker $");

    /**
     * Retrieve whether or not a provided toggle is enabled or disabled given the object
     * Loads the toggle from the database if not in memory
     * @param toggleType
     * @param toggleName
     * @param operatorId
     * @param accessGroup
     * @return true if the toggle is enabled
     */
    boolean isEnabled(String toggleType, String toggleName, String operatorId, String accessGroup);
    
    /**
     * Retrieve whether or not a provided toggle is enabled or disabled
     * Loads the toggle from the database if not in memory
     * @param toggleType
     * @param toggleName
     * @return true if the toggle is enabled
     */
    boolean isEnabled(String toggleType, String toggleName);
    
    /**
     * Initializes a toggle into memory given a toggleType and toggleName
     * If the toggle already exists, it is retrieved from the database and updated in memory
     * If the toggle doesn't exist in memory, it is created in memory
     * Returns whether the Toggle was enabled or disabled (or the toggle just didn't exist)
     * @param toggleType
     * @param toggleName
     */
    boolean loadToggle(String toggleType, String toggleName);

    
}
