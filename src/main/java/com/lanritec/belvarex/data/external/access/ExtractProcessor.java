package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.extract.ExtractInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Extract processor interface
 */
public interface ExtractProcessor
{
    /**
     * Registers this file's revision string with ModuleVersion.
     */
    public static final String VERSION = ModuleVersion.register("$Id: ExtractProcessor.java 71765 2013-10-22 05:48:16Z ChrisLane $");

    /**
     * The extract routine processes browse list
     * @param active_Page
     * @param strategy_Data
     * @param db
     */
    void extract( ClipboardPage active_Page, ExtractInfo strategy_Data, EngineDatabase db );

    /**
     * Execute SQL that could not be executed immediately
     * @param pRequestData
     * @param pDBSession
     */
    void executeDeferredSQL( ClipboardPage pRequestData, EngineDatabase pDBSession );

}
