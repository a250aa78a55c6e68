package com.lanritec.decision.dsm.structureddata;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * A reader walks a tree of providers, fills nested properties on each root record and hands the
 * root records to the handler.
 */
public interface StructuredDataReader
{
    public static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: StructuredDataReader.java 0 2019-10-10 14:59:40Z - $");


    /**
     * Reads all data specified by reader, and handles results via handler.
     * 
     * Methods of the {@link StructuredDataHandler} can be invoked multiple times by different threads. It's implementor responsibility to make dataHandler thread safe.
     * 
     * @param handler {@link StructuredDataHandler} handles data once its obtained.
     * @param customerIds passed to all {@link KeyDefinition} instances to obtain required information. Consult documentation o the reader in use for the format of its customer identifier.
     */
    public void readAll(StructuredDataHandler handler, String... customerIds);

    /**
     * Defines callback for passing results to caller.
     */
    public interface StructuredDataHandler
    {
        /**
         * Callback which will be called with a result of data obtain operation
         * 
         * @param page is the obtained record
         * @return returns back user requested flag to indicate if more data is needed. False means abort data obtaining any further.
         * 
         *         Return value can be safely ignored if its CSA there is no way to abort up front.
         */
        public boolean handleResult(ClipboardPage page);

        /**
         * Callback which will be called in case of exception. Reading wil be aborted in this case
         * 
         * @param e exception
         */
        public void handleException(Exception e);
    }
}
