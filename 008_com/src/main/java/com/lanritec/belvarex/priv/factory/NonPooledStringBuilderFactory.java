/*
 * Hands out a new StringBuilder on every acquire and keeps none, so release and exchangeForString
 * only reset the builder's length to zero. The constructor may succeed only once per loaded class,
 * because a static flag set at its end makes any later construction throw. The default capacity is
 * a static field, so setDefaultArraySize affects every later acquire() and newProduct call.
 * Reporting is empty: getReport gives an empty string and getReportDTO gives null.
 */
package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.StringBuilderFactoryReport;
import com.lanritec.belvarex.pub.util.IStringBuilderFactory;

public class NonPooledStringBuilderFactory implements IStringBuilderFactory
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper oLog = new LogHelper(NonPooledStringBuilderFactory.class);
	
	static boolean wasInitialized = false;
	
	ConfigSettings config = null;

	private static int defaultArraySize = 1024;

	public NonPooledStringBuilderFactory()
	{
		// A second instance is refused with an error rather than replacing the first one.
		if (wasInitialized)
		{
			throw new java.lang.ExceptionInInitializerError("NonPooledStringBuilderFactory has already been initialized; " +
			                                                    "the instance is owned by StringBuilderFactory");
		}

		if (oLog.isDebugEnabled())
		{
			oLog.debug("Instantiated NonPooledStringBuilderFactory");
			oLog.debug("     initial defaultArraySize (size of new StringBuilder object) = "+defaultArraySize);
		}
		wasInitialized = true;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.util.IStringBuilderFactory#setDefaultArraySize(int)
	 */
	@Override
	public void setDefaultArraySize(final int size)
	{
		defaultArraySize = size;
		if (oLog.isDebugEnabled())
			oLog.debug("NonPooledStringBuilderFactory, set defaultArraySize (size of new StringBuilder object) = "+defaultArraySize);
	}

	@Override
	public StringBuilder acquire()
	{
	    return new StringBuilder(defaultArraySize);
	}

	@Override
	public StringBuilder acquire(final int requested)
	{
	    // The requested capacity is used as is; a negative value makes the StringBuilder
	    // constructor throw NegativeArraySizeException.
	    return new StringBuilder(requested);
	}

	@Override
	public void release(final StringBuilder stringBuilder)
	{
	    clearObject(stringBuilder);
	}

	@Override
	public void release(final StringBuilder stringBuilder, final boolean report)
	{
	    // The report flag is ignored, so both release forms behave the same.
	    clearObject(stringBuilder);
	}

	@Override
	public String exchangeForString(final StringBuilder stringBuilder)
	{
	    // The text is copied out before clearing, so the caller gets the content while the builder
	    // is left empty.
	    String val = stringBuilder.substring(0, stringBuilder.length()); 
	    clearObject(stringBuilder);
	    return val;
	}

	@Override
	public String exchangeForString(final StringBuilder stringBuilder, final boolean report)
	{
	    return exchangeForString(stringBuilder);
	}

	// ---------------- protected methods --------------------  
	
	protected void clearObject(final Object ref)
	{
	    ((StringBuilder)ref).setLength(0);
	}

	protected Object newProduct()
	{
        return new StringBuilder(defaultArraySize);
	}
	
	@Override
	public String getReport()
	{
	    return "";
	}

	@Override
	public StringBuilderFactoryReport getReportDTO()
	{
	    return null;
	}
	
	

}
