/*
 * Hands out StringBuilder objects without pooling: each acquire call creates a new builder, and
 * release or exchangeForString only empties the one passed in. A static flag lets the constructor
 * succeed once per class load; any later construction throws ExceptionInInitializerError. The
 * default capacity is static, so setDefaultArraySize changes what acquire() and newProduct create
 * for every caller.
 */
package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.StringBuilderFactoryReport;
import com.lanritec.belvarex.pub.util.IStringBuilderFactory;

public class NonPooledStringBuilderFactory implements IStringBuilderFactory
{
    public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: NonPooledStringBuilderFactory.java 0 2019-10-10 14:59:45Z - $");

    private static final LogHelper oLog = new LogHelper(NonPooledStringBuilderFactory.class);
    /**
     * Set by the first constructor call and never cleared here, so it blocks any second instance.
     */
    static boolean wasInitialized = false;

    ConfigSettings config = null;
    /**
     * Capacity for the no-argument acquire and newProduct; starts at 1024.
     */
    private static int defaultArraySize = 1024;

    public NonPooledStringBuilderFactory()
    {
        if (wasInitialized)
        {
            throw new ExceptionInInitializerError("NonPooledStringBuilderFactory has already been initialized; the instance is owned by StringBuilderFactory");
        }
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Instantiated NonPooledStringBuilderFactory");
            oLog.debug("     initial defaultArraySize (size of new StringBuilder object) = " + defaultArraySize);
        }
        wasInitialized = true;
    }

    /*
     * Change the value that is used at instantiation time for the undifferentiated new StringBuilder(initialSize).
     */
    @Override
    public void setDefaultArraySize(int size)
    {
        // There is no range check; a negative value makes later acquire() calls throw
        // NegativeArraySizeException from the StringBuilder constructor.
        defaultArraySize = size;
        if (oLog.isDebugEnabled())
        {
            oLog.debug("NonPooledStringBuilderFactory, set defaultArraySize (size of new StringBuilder object) = " + defaultArraySize);
        }
    }

    @Override
    public StringBuilder acquire()
    {
        return new StringBuilder(defaultArraySize);
    }

    /*
     * Always creates a new StringBuilder with the requested capacity.
     */
    @Override
    public StringBuilder acquire(int requested)
    {
        return new StringBuilder(requested);
    }

    @Override
    public void release(StringBuilder stringBuilder)
    {
        // Nothing is pooled, so releasing only sets the length to 0; a caller still holding the
        // builder sees it empty.
        clearObject(stringBuilder);
    }

    @Override
    public void release(StringBuilder stringBuilder, boolean report)
    {
        clearObject(stringBuilder);
    }

    @Override
    public String exchangeForString(StringBuilder stringBuilder)
    {
        // The text is copied out before clearObject empties the builder; in the reverse order the
        // result would be an empty string.
        final String val = stringBuilder.substring(0, stringBuilder.length());
        clearObject(stringBuilder);
        return val;
    }

    @Override
    public String exchangeForString(StringBuilder stringBuilder, boolean report)
    {
        // The report flag has no effect here.
        return exchangeForString(stringBuilder);
    }

    protected void clearObject(Object ref)
    {
        ((StringBuilder) ref).setLength(0);
    }

    protected Object newProduct()
    {
        return new StringBuilder(defaultArraySize);
    }

    @Override
    public String getReport()
    {
        // No usage statistics are kept, so the report is empty.
        return "";
    }

    @Override
    public StringBuilderFactoryReport getReportDTO()
    {
        return null;
    }

}
