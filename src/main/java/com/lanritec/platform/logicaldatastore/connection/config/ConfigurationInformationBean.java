package com.lanritec.platform.logicaldatastore.connection.config;

/**
 * A placeholder interface implemented by parameter objects (Java beans) to
 * display information about the configuration of the BPM environment. Examples
 * of the information presented include a database name and the class path and
 * path to the transaction manager instance to use.
 */
public interface ConfigurationInformationBean
{
    /**
     * Marker only; carries no methods, so any bean can be listed in configuration reports.
     */
    static final String VERSION = "$Id:$";
}
