package com.lanritec.belvarex.exec.external.util.toggle;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.ConcurrentMap;

/**
 * Data access for toggles; the type-and-name form matches the key built by Toggle.getKey.
 */
public interface ToggleDAO
{
    public static final String VERSION = ModuleVersion.register("$Id: ToggleDAO.java 207693 2016-08-11 23:17:59Z ChrisParker $");

    /**
     * Given a toggle DocKey, finds the toggle
     * @param toggleKey
     * @return Toggle
     */
    Toggle loadToggle(String toggleKey);

    /**
     * Given the toggle info, loads the toggle from the data model
     * @param toggleType
     * @param toggleName
     * @return Toggle
     */
    Toggle loadToggle(String toggleType, String toggleName);

    /**
     * Loads all toggles from the data model
     * @return ConcurrentMap<String, Toggle>
     */
    ConcurrentMap<String, Toggle> loadAllToggles();

}
