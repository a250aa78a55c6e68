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
     * Searches the "BelvaRex configuration" stream (prconfig.xml) for a particular property.
     * The base file, file type and message arguments are ignored; the prconfig defaults are always used.
     *
     * @param propertyName the name of the property to search for
     * @return a ReturnValues or null if not found
     *
     */
    public com.lanritec.belvarex.priv.ConfigFinder.ReturnValues searchStreamAndInfo(String propertyName, String baseFile, String fileType, String message) {
        // Arguments other than propertyName are ignored; the search always uses prconfig.xml with
        // the "BelvaRex configuration" label.
        com.lanritec.belvarex.priv.ConfigFinder.ReturnValues theResult = com.lanritec.belvarex.priv.ConfigFinder.searchStreamAndInfo(propertyName, "prconfig", "xml", "BelvaRex configuration");
        return theResult;
    }
}
