package com.lanritec.belvarex.priv.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Serious trouble when dumping context.
 */
public class DumpContextError extends Error
{
    /**
     * Registers this file's revision string with ModuleVersion when the class is first loaded.
     */
    private final static String VERSION = ModuleVersion.register("$Id: DumpContextError.java 31 2009-06-24 13:38:04Z devuser2 $");
    private static final LogHelper oLog = new LogHelper(DumpContextError.class);

    /**
     * Keeps the serialized form stable across rebuilds.
     */
    private static final long serialVersionUID = -4680098025546339808L;

    /**
     * Create instance of class
     *
     * @param aMessage An error message.
     */
    public DumpContextError(String aMessage) { super(aMessage); }

    /**
     * Create instance of class
     *
     * @param aMessage An error message.
     * @param aCause An exception.
     */
    public DumpContextError(String aMessage, Throwable aCause) { super(aMessage,aCause); }

    /**
     * Create instance of class
     *
     * @param aCause An exception.
     */
    public DumpContextError(Throwable aCause) { super(aCause); }
}
