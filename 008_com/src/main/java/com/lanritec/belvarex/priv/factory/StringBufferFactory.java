/*
 * Pools StringBuffer objects by capacity through one private instance, with static acquire,
 * release and exchangeForString methods as the entry points. Pool capacities, sizes and limits
 * come from StringBufferFactoryConstants. When a buffer is cleared for reuse, clearObject compares
 * its capacity before and after and counts each case where the character array was replaced.
 * getReport and getReportDTO add that count to the base pool report only when it is above zero.
 */
package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.ArrayFactoryReport;
import com.lanritec.belvarex.pub.StringBufferFactoryConstants;

 public class StringBufferFactory extends AbstractContainerFactory {

    // ------------------------------------------------------------------------------
    // constants
    // ------------------------------------------------------------------------------

    private static final String VERSION = ModuleVersion.register("$Id: StringBufferFactory.java 39186 2012-11-12 22:29:46Z MarkHollis $");

    // * For report reallocation count
    private int iBufferReallocation = 0;

      private static final String  PRODUCT_NAME = "StringBuffer"; 
     
	//  ----------------------- constructors ------------------------------------------

    /**
     * private constructor:  standard base class Ctor
     */
	private StringBufferFactory() {
	    // By the parameter order the base class takes, 1024 is the default acquire size and 60000
	    // is the prune wait time in milliseconds, one minute.
	    super(PRODUCT_NAME, StringBufferFactoryConstants.POOL_CAPACITIES, 
	        	 StringBufferFactoryConstants.PER_CAPACITY_POOL_SIZE,
	             StringBufferFactoryConstants.PER_CAPACITY_POOL_LIMIT, 
	    			 1024, 
	             60000,
	             LOGGER);
	  }

	//  ------------------------------------------------------------------------------
	
	private static final LogHelper LOGGER                    = new LogHelper(StringBufferFactory.class);
	/**
	 * Static fields are initialized in textual order, so LOGGER must stay declared above this
	 * line; otherwise the constructor would pass a null logger.
	 */
	private static StringBufferFactory oFactoryInstance      = new StringBufferFactory();

	@Override
	protected Object newProduct(final int capacity) {
		return new StringBuffer(capacity);
	}

	@Override
	protected int getCapacityOf(final Object aByteArray)
	{
		// Pooled buffers are measured by capacity, not by how many characters they hold.
		return ((StringBuffer) aByteArray).capacity();
	}

    public static StringBuffer acquire()
    {
        return (StringBuffer) oFactoryInstance.acquireObject();
    }

    public static StringBuffer acquire(final int requested)
    {
        return (StringBuffer) oFactoryInstance.acquireObject(requested);
    }
    
    public static boolean release(final StringBuffer ref)
    {
        return oFactoryInstance.releaseObject(ref);
    }

    public static boolean release(final StringBuffer ref, boolean report)
    {
        return oFactoryInstance.releaseObject(ref, report);
    }

    public static String exchangeForString(final StringBuffer ref)
    {
        // The content is copied before the buffer goes back to the pool, where it can be cleared
        // and handed to another caller.
        String result = ref.substring(0, ref.length());
        oFactoryInstance.releaseObject(ref);
        return result;
    }
    public static String exchangeForString(final StringBuffer ref, boolean report)
    {
        String result = ref.substring(0, ref.length());
        release(ref, report);
        return result;
    }
    
    /**
     * @return A Formatted, String form of the factory's pool report
     */
    public static String getReport()
    {
        StringBuilder sbuilder = StringBuilderFactory.acquire(4096);
        oFactoryInstance.report(sbuilder);
        if (oFactoryInstance.iBufferReallocation > 0)
        {
            sbuilder.append("Clearing the StringBuffers caused the character array to be replaced: ");
            sbuilder.append(oFactoryInstance.iBufferReallocation);
            sbuilder.append("\n");
        }
        return StringBuilderFactory.exchangeForString(sbuilder);
    }

    /**
     * @return the factory's pool report as an ArrayFactoryReport
     */
    public static ArrayFactoryReport getReportDTO()
    {
        ArrayFactoryReport report = oFactoryInstance.reportDTO();
        if (oFactoryInstance.iBufferReallocation > 0)
        {
        	report.setReallocatedBufferCount(String.valueOf(oFactoryInstance.iBufferReallocation));
        	
        }
        return report;
    }

	/**
	 * Clear the Buffer, counting any replacement of its character array
	 */
	@Override
	protected void clearObject(final java.lang.Object ref)
	{
	    StringBuffer stringBuf = (StringBuffer) ref;
	    // The capacity before clearing is kept so that a replaced character array shows up as a
	    // changed capacity.
	    int oldCapacity = stringBuf.capacity();
	    stringBuf.setLength(1);
	    stringBuf.setLength(0);
	    if (stringBuf.capacity() != oldCapacity)
	    {
	        // The count keeps growing, but the warning is logged only while the incremented count
	        // is below 10, that is for the first nine replacements; the new Throwable adds a stack
	        // trace of where the clear happened.
	        if (++iBufferReallocation < 10)
	        {
	            String jvmName = System.getProperty("java.vm.name");
	            if (!"IBM J9SE VM".equalsIgnoreCase(jvmName))
	            {
                    oLog.warn("Change in JVM behavior! - Reallocated StringBuffer character Array behind scenes (Please tell Pega Support what jvm are you running)", new Throwable());
	            }
	        }
	    }
	}

}
