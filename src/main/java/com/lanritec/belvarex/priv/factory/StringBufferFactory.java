package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.ArrayFactoryReport;
import com.lanritec.belvarex.pub.StringBufferFactoryConstants;

/**
 * Managed StringBuffers for peak performance and minimum churn
 * 
 */

public class StringBufferFactory extends AbstractContainerFactory {

	/*=======================================*/
	/* Static Constants and Variables */
	/*=======================================*/
	public static final String COPYRIGHT = "Copyright (c) 2004 Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: StringBufferFactory.java 0 2019-10-10 14:59:45Z - $");

	/*=======================================*/
	/* Instance Variables */
	/*=======================================*/
	private int iBufferReallocation = 0;

	/*=======================================*/
	/* Private Constants */
	/*=======================================*/
	private static final String PRODUCT_NAME = "StringBuffer";
	private static final LogHelper LOGGER = new LogHelper(StringBufferFactory.class);

	/*=======================================*/
	/* Private Constructors */
	/*=======================================*/
	/**
	 * Disallow constructor for any class except this one
	 */
	private StringBufferFactory() {
		// The size tables come from StringBufferFactoryConstants; the 1024 and 60000 are passed to
		// the container factory unchanged.
		super(PRODUCT_NAME, StringBufferFactoryConstants.POOL_CAPACITIES, StringBufferFactoryConstants.PER_CAPACITY_POOL_SIZE,
		    StringBufferFactoryConstants.PER_CAPACITY_POOL_LIMIT, 1024,
		    60000, LOGGER);
	}

	/*=======================================*/
	/* Private Variables */
	/*=======================================*/
	private static StringBufferFactory oFactoryInstance = new StringBufferFactory();

	/*=======================================*/
	/* Accessors for Object Factory Service */
	/*=======================================*/
	protected Object newProduct(int capacity) {
		return new StringBuffer(capacity);
	}

	/**
	 * Capacity, not length, decides which size pool a returned buffer goes back to.
	 */
	protected int getCapacityOf(Object aByteArray) {
		return ((StringBuffer) aByteArray).capacity();
	}

	/*=======================================*/
	/* Public Wrappers for Emulating Old API */
	/*=======================================*/

	/**
	 * Delegates to the shared factory instance
	 */
	public static StringBuffer acquire() {
		return  (StringBuffer) oFactoryInstance.acquireObject();
	}

	/**
	 * Delegates to the shared factory instance
	 */
	public static StringBuffer acquire(int requested) {
		return (StringBuffer) oFactoryInstance.acquireObject(requested);
	}

	/**
	 * Delegates to the shared factory instance
	 */
	public static boolean release(StringBuffer ref) {
		return oFactoryInstance.releaseObject(ref);
	}

	public static boolean release(StringBuffer ref, boolean report) {
		return oFactoryInstance.releaseObject(ref, report);
	}

	/**
	 * 
	 * @param ref
	 */
	public static String exchangeForString(StringBuffer ref) {
		// get the string before releasing the string buffer
		String result = ref.substring(0, ref.length());
		oFactoryInstance.releaseObject(ref);
		return result;
	}

	/**
	 * 
	 * @param ref	StringBuffer
	 * @param report	extra logging flag
	 */
	public static String exchangeForString(StringBuffer ref, boolean report) {
		// get the string before releasing the string buffer
		String result = ref.substring(0, ref.length());
		release(ref, report);
		return result;
	}

	/**
	 * Verbose statistics about the pool expressed as a String
	 * 
	 * @return the statistics as a String
	 */
	public static String getReport() {
		StringBuilder sbuilder = StringBuilderFactory.acquire(4096);
		oFactoryInstance.report(sbuilder);
		if (oFactoryInstance.iBufferReallocation > 0) {
			sbuilder.append("Clearing the StringBuffers caused the character array to be replaced: ");
			sbuilder.append(oFactoryInstance.iBufferReallocation);
			sbuilder.append('\n');
		}
		return StringBuilderFactory.exchangeForString(sbuilder);
	}

	/**
	 * Return statistics about the StringBuffer pools as a DTO
	 * @return the statistics as a DTO
	 */
	public static ArrayFactoryReport getReportDTO() {
		ArrayFactoryReport report = oFactoryInstance.reportDTO();
		if (oFactoryInstance.iBufferReallocation > 0) {
			report.setReallocatedBufferCount(String.valueOf(oFactoryInstance.iBufferReallocation)); 
		}
		return report;
	}

	/**
	 * On release the buffers need to be clean
	 */
	protected void clearObject(Object ref) {
		StringBuffer stringBuf = (StringBuffer) ref;
		int oldCapacity = stringBuf.capacity();
		// Setting length to 1 and then 0 empties the buffer while keeping its array; the capacity
		// check below counts any VM that swaps the array anyway.
		stringBuf.setLength(1);
		stringBuf.setLength(0);
		if (stringBuf.capacity() != oldCapacity) {
			// The counter grows on every reallocation and is shown in the reports, but only the
			// first nine are logged.
			if (++iBufferReallocation < 10) {
				// warn about the first few reallocations, except on the IBM J9 VM
				String jvmName = System.getProperty("java.vm.name");
				// On the IBM J9 VM the reallocation is counted without a warning.
				if (!("IBM J9SE VM".equalsIgnoreCase(jvmName)))
					oLog.warn("Change in JVM behavior! - Reallocated StringBuffer character Array behind scenes (Please tell Pega Support what jvm are you running)", new Throwable());				
			}
		}
	}

}
