package com.lanritec.platform.environment.configuration.internal.bridge;

import com.lanritec.belvarex.priv.ModuleVersion;

/*
 * An adapter on the traditional ConfigFinder functionality in BelvaRex.
 */
public class ConfigFinder {

    private static final String VERSION = ModuleVersion.register("$Id:$");       // VERSION is used by bootstrap framework to track versions

    public ConfigFinder () {
        //nothing to implement here
    }

    /**
     * Searches the configuration stream named by the base file and file type for a particular property.
     *
     * @param propertyName the name of the property to search for
     * @return a ReturnValues or null if not found
     *
     */
    public com.lanritec.belvarex.priv.ConfigFinder.ReturnValues searchStreamAndInfo(String propertyName, String baseFile, String fileType, String message) {
        com.lanritec.belvarex.priv.ConfigFinder.ReturnValues theResult = com.lanritec.belvarex.priv.ConfigFinder.searchStreamAndInfo(propertyName, baseFile, fileType, message);
        return theResult;
    }
}
