/*
 * Contract for a source of StringBuilder objects: callers acquire a builder, with or without a
 * requested size, then either release it or exchange it for its String, and the factory reports on
 * its use as text or as a report object.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.StringBuilderFactoryReport;

public interface IStringBuilderFactory {
	public static final String VERSION = ModuleVersion
			.register("$Id: IStringBuilderFactory.java 0 2019-10-10 14:59:57Z - $");

	public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";

	public void setDefaultArraySize(int defaultArraySize);

	public StringBuilder acquire();

	public StringBuilder acquire(int arraySize);

	public void release(StringBuilder arrayAvailable);

	public void release(StringBuilder arrayAvailable, boolean buffEmpty);

	public String exchangeForString(StringBuilder arrayCurrent);

	public String exchangeForString(StringBuilder arrayCurrent, boolean buffEmpty);

	public String getReport();

	public StringBuilderFactoryReport getReportDTO();

}
