package com.lanritec.decision.dsm.structureddata;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * {@link StructuredDataProvider} interface defines access to external repositories
 * 
 */
public interface StructuredDataProvider
{
    public static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: StructuredDataProvider.java 0 2019-10-10 14:59:40Z - $");

    /**
     * Obtains a {@link KeyDefinition} for given {@link StructuredDataProvider} instance.
     * 
     * @see KeyDefinition
     * @return KeyDefinition once you know it, you know how to query the provider
     */
    KeyDefinition getKeyDefinition();

    /**
     * Obtains all data which are known to the provider
     * 
     * @return iterator of the data
     */
    Iterator<ClipboardPage> iterator();

    /**
     * Method obtain data for given input keys.
     * 
     * @param keys identifies a specific piece of information accessible by the provider.
     * @param handler callback to handle results back to caller. Lets caller to decide how to handle an output. This can help provider code to optimize how results are returned.
     */
    void getData(Collection<KeyValue> keys, DataHandler handler);

    /**
     * Called by CaseidBasedReader after every readAll, including when reading failed.
     */
    void close();

    /**
     * One call per key that was served; results are the pages for that key and may be changed by
     * the caller.
     */
    public interface DataHandler
    {
        /**
         * @param key is the unique identifier which was used to pull the data. If multiple items are returned they all relate to the same key
         * @param results pages collected for the key specific to this provider
         */
        void handle(KeyValue key, List<ClipboardPage> results);
    }
}
