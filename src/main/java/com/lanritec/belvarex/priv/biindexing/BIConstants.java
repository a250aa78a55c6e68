/*
 * Holds shared string constants: index control button labels, and the clipboard and JSON keys used
 * when reading index statistics.
 */
package com.lanritec.belvarex.priv.biindexing;

import com.lanritec.belvarex.priv.ModuleVersion;

public class BIConstants
{
    public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: BIConstants.java 0 2019-10-10 14:59:41Z - $");

    /**
     * Labels for the app-level and entity-level buttons; BIStatusInfoAPI and EntityIndexingStatus
     * pick among them by indexing state.
     */
    public static final String RE_INDEX_ALL = "Re Index All";
    public static final String RE_INDEX = "Re Index";
    public static final String CANCEL_ALL = "Cancel All";
    public static final String CANCEL = "Cancel";
    public static final String CANCELING="Canceling";
    public static final String PXRESULTS = ".pxResults";
    public static final String PYCLASSNAME = ".pyClassName";
    /**
     * EntityStatsParser reads the JSON text from the pyRawMessage property and then the entities
     * and count keys inside it.
     */
    public static final String PYRAWMESSAGE = "pyRawMessage";
    public static final String ENTITIES = "entities";
    public static final String COUNT = "count";
}
